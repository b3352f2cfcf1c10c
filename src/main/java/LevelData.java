/**
 * 关卡数据类型：只作 GameScreen.levelData 的类型，游戏中未使用。
 */
public final class LevelData {
}
