/**
 * Check code of a score for the QQ score SMS: a checksum of its characters (h = h * 31 + c),
 * written as eight hex digits.
 */
public class ScoreEncoder {

	public String encode(String score) {
		int h = 0;
		for (int i = 0; i < score.length(); i++)
			h = h * 31 + score.charAt(i);
		String hex = Integer.toHexString(h);
		while (hex.length() < 8)
			hex = "0" + hex;
		return hex;
	}
}
