/*
 * Runs an in-game paid text-message page. GoSmsPage picks an entry and sets showSms. drawSmsPage
 * and keyPressedSmsPage then draw and drive a four-state flow (ask, sending, failed, succeeded).
 * sendSms hands the channel and code to an SmsSender thread, which reports back through smsResult,
 * and backToApp applies the bought effect, saves progress through KeyValueStore and clears
 * showSms. A second path lets the player enter a digit string with arrow keys and send it with the
 * score, reusing the same sending flow under ID -1.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class gameSms extends MIDlet {

    public Font              showFont   = GameConfig.defaultFont;

    /**
     * SmsID indexes SMS_INFO rows on the ask page, selects the effect in backToApp and is compared
     * with 30 and 40 in smsResult; -1 marks a score upload that skips the ask page.
     */
    public int               SmsID      = SMS_ASK;   //当前的短信指令ID

    public int               smsState   = SMS_ASK;

    /**
     * These four values are the states of smsState; keyPressedSmsPage has no case for SMS_SEND, so
     * keys do nothing until smsResult moves the state on.
     */
    public static final int  SMS_ASK    = 0;
    public static final int  SMS_SEND   = 1;
    public static final int  SMS_FAIL   = 2;
    public static final int  SMS_SUCCESS= 3;


	public static int NUM_NITRO_BOOST = 1;
	public static int NUM_FIX_IT = 1;
	public static int NUM_SOLID = 1;

	public static boolean isOfficeVersion = false;
	
    public int               page_width         = 0;
    public int               page_height        = 0;
    public static byte               activeTime         = 0;
    /**
     * Static so other screens can test whether the message page is up; set in GoSmsPage and
     * cleared at the end of backToApp.
     */
    public static boolean            showSms            = false;
    public String            smsSendingText     = "短信发送中，请等待...";
    public String            smsFailText        = "发送失败，请重试。";
    public String            smsSuccessText     = "购买成功，请返回继续游戏。";

    public String            smsCode;
    public String            smsChannel         = null;

	
    /**
     * Each row is {destination, message body, prompt text}, and the row index matches SmsID, so
     * only IDs 0 to 4 have prompt text for the ask state.
     */
    public static final String[][] SMS_INFO = new String[][] {
        {
            "1066170073", "JG 95 001#Z600",
            "下关比此关更精彩，会令您终身难忘巧妙关卡的设计。收取信息费2元/次(不含通信费)。"
        }
        ,{
            "106662269", "63 95 001#Z600",
            "哎，这个关卡确实太难了，想跳过此关卡，挑战下关吗。收取信息费1元/次(不含通信费)。"
        }
        ,{
            "1066170073", "JG 95 001#Z600",
            "游戏中设置了小地图，可以观察到敌人的位置，敌人攻击范围，一次开启终身使用，收取信息费2元/次(不含通信费)。"
        }
        ,{
            "1066170073", "JG 95 001#Z600",
            "真想让您的炸弹爆炸，赶快发送短信吧，收取信息费2元/次(不含通信费)。"
        }
        ,{
            "1066170073", "JG 95 001#Z600",
            "永久激活正式版成为新一代公路霸者，需发送2条短信，一共收取信息费4元，当前发送第二条，收取信息费2元/次(不含通信费)。"
        }
    };

   
    /**
     * Holds the same rows as SMS_INFO.
     */
    public static final String[][] SMS_INFO1 = new String[][] {
        {
            "1066170073", "JG 95 001#Z600",
            "下关比此关更精彩，会令您终身难忘巧妙关卡的设计。收取信息费2元/次(不含通信费)。"
        }
        ,{
            "106662269", "63 95 001#Z600",
            "哎，这个关卡确实太难了，想跳过此关卡，挑战下关吗。收取信息费1元/次(不含通信费)。"
        }
        ,{
            "1066170073", "JG 95 001#Z600",
            "游戏中设置了小地图，可以观察到敌人的位置，敌人攻击范围，一次开启终身使用，收取信息费2元/次(不含通信费)。"
        }
        ,{
            "1066170073", "JG 95 001#Z600",
            "真想让您的炸弹爆炸，赶快发送短信吧，收取信息费2元/次(不含通信费)。"
        }
        ,{
            "1066170073", "JG 95 001#Z600",
            "永久激活正式版成为新一代公路霸者，需发送2条短信，一共收取信息费4元，当前发送第二条，收取信息费2元/次(不含通信费)。"
        }
    };

    public static boolean enterQQ = false;
    public static int     gameScore = 0;	//游戏分数
    public static final int trans = 10;

    //QQ
    public char[] QQ_NUM = null;
    public int QQ_CURSOR = 0;
    /**
     * Caps the digit buffer at 13 characters, so QQ_CURSOR stays within 0..12 and the entered
     * string is QQ_NUM[0..QQ_CURSOR].
     */
    public final int QQ_MAXNUM = 13;
    public int FIELD_WIDTH=0,FIELD_HEIGHT=0,CHAR_WIDTH=0,CHAR_HEIGHT=0;
    public String qq = null;
    public boolean IsCancel = false;
    
    /**
     * Settings are loaded first; the page size is fixed at 240x320 rather than read from the
     * display.
     */
    public gameSms() {
        SaveData.loadSettings();

        page_width = 240;
        page_height = 320;
    }


    /**
     * An ID of -1 sends at once with no prompt; any other ID resets to SMS_ASK, so a fresh prompt
     * shows even after an earlier failure or success.
     */
    public void GoSmsPage(int smsID, String smsChannel, String smsCode) {
        SmsID = smsID;
        showSms = true;
        this.smsChannel = smsChannel;
        this.smsCode = smsCode;

        if(smsID == -1){
        	sendSms();
        	return;
        }
        
        smsState = SMS_ASK;
    }

    /**
     * Key -5 or actionKey -6 sends or retries, and actionKey -7 backs out; in SMS_SUCCESS only -7
     * is accepted, and it passes true so backToApp applies the purchase.
     */
    public void keyPressedSmsPage(int key, int actionKey) {
        switch (smsState) {
	    case SMS_ASK:
	        if (key == -5 || actionKey == -6) {
	            sendSms();
	            return;
	        }
	        else if (actionKey == -7) {
				backToApp(false);
				return;
	        }
	        break;
	    case SMS_FAIL:
	        if (key == -5 || actionKey == -6) {
	            sendSms();
	            return;
	        }
	        else if (actionKey == -7) {
				backToApp(false);
				return;
	        }
	        break;
	    case SMS_SUCCESS:
	        if (actionKey == -7) {
				backToApp(true);
				return;
	        }
        }
    }

    public void drawSmsPage(Graphics g) {
        g.setFont(showFont);
        g.setColor(0);
        // Clears the whole page to black before the state's text and labels are drawn.
        g.fillRect(0, 0, page_width, page_height);

	    switch (smsState) {
	        case SMS_ASK:
	            drawInfo(g, SMS_INFO[SmsID][2]);
	            drawSoftKeyLabel(g, "发送", "返回");
	            break;
	        case SMS_SEND:
	            drawInfo(g, smsSendingText);
	            drawSoftKeyLabel(g, null, null);
	            break;
	        case SMS_FAIL:
	            drawInfo(g, smsFailText);
	            drawSoftKeyLabel(g, "重试", "返回");
	            break;
	        case SMS_SUCCESS:
	            drawInfo(g, smsSuccessText);
	            drawSoftKeyLabel(g, null, "返回");
	            break;
	        }
    }

    /**
     * The text is wrapped to 192 pixels and drawn at x=24 (4*6), over the shared background.
     */
    public void drawInfo(Graphics g, String smsInfo) {
        int width = 192;

        g.setColor(0);
        Main.main.view.drawBackground(g,0,0,"",true,(byte) 0);
        Main.main.view.drawText(g, smsInfo, 4*6, 5, (byte) 2,
                                new int[]{0xA2F3F5,0x666666}, width, 10, false);
    }

    public void drawSoftKeyLabel(Graphics g, String leftLabel, String rightLabel) {
        g.setColor(0xFFFFFF);

        // A null label leaves its bottom corner empty, as the sending state does for both corners.
        if (leftLabel != null) {
            g.drawString(leftLabel, 0, page_height, Graphics.LEFT
                | Graphics.BOTTOM);
        }
        if (rightLabel != null) {
            g.drawString(rightLabel, page_width, page_height,
                Graphics.RIGHT | Graphics.BOTTOM);
        }


    }

    /**
     * Clears the pause-menu flag, then applies the effect for SmsID only when isOK is true; ID 2
     * on cancel sets screenState 3 instead. IDs without a case change nothing, and showSms is
     * cleared last on every path.
     */
    public void backToApp(boolean isOK) {
		GameScreen.pauseMenuOpen = false;

		switch(SmsID){
			case 0:
			    if (isOK){
						Main.main.view.restartMap();
				        
				        // Copies the current stage into deathModeLevel and stores it under
				        // "TheNext_deathModeLevel"; storage errors are only printed, so the
				        // in-memory value stays changed.
				        Main.main.view.deathModeLevel = Main.main.view.currentStage;
						try{
	                					KeyValueStore rm = new KeyValueStore();
	                					rm.open("rms");
				        				rm.put( "TheNext_deathModeLevel","" + Main.main.view.deathModeLevel );
	                					rm.close(); 
            					}catch(RecordStoreFullException e){
                					e.printStackTrace();
            					}catch(RecordStoreNotOpenException e){
                					e.printStackTrace();
            					} catch (InvalidRecordIDException e) {
									e.printStackTrace();
								} catch (RecordStoreException e) {
									e.printStackTrace();
								}
			    }
			break;
			
			case 1:
			    if (isOK){
						Main.main.view.resumeFromCover();
			    }		
			break;
			case 2:
			    if (isOK){
			        		Main.main.view.startGame();
					}
					else{
						GameScreen.screenState = 3;
					}
			break;				
			case 3:
			    if (isOK){
			            // Explodes the placed bomb, then copies currentLevel into gamePlan and
			            // stores it under "TheNext_gamePlan".
			            Main.main.view.hero.mapLoader.placedBomb.explode();
			            Main.main.view.gamePlan = Main.main.view.currentLevel;			           
			            try {				              
            					KeyValueStore rm = new KeyValueStore();
            					rm.open("rms");	
            					rm.put( "TheNext_gamePlan","" + Main.main.view.gamePlan);
            					rm.close();
			            } catch (RecordStoreFullException e) {
			                e.printStackTrace();
			            } catch (RecordStoreNotOpenException e) {
			                e.printStackTrace();
			            } catch (InvalidRecordIDException e) {
			                e.printStackTrace();
			            } catch (RecordStoreException e) {
			                e.printStackTrace();
			            }
					}
			break;
		}
		
		showSms = false;
	}

    /**
     * The state changes to SMS_SEND before the thread starts, so the next repaint shows the
     * waiting text; the outcome arrives later through smsResult.
     */
    private void sendSms() {
        smsState = SMS_SEND;
        Thread smssender = new Thread(new SmsSender(this,smsChannel,smsCode));
        smssender.start();
    }

    /**
     * On success, ID 30 sets activeTime, saves and chains straight into a second prompt for row 4,
     * while ID 40 sets isOfficeVersion and saves before reporting success. A successful score
     * upload (enterQQ) returns with smsState still SMS_SEND. A failure sets SMS_FAIL, so the retry
     * key resends the same channel and code.
     */
    public void smsResult(boolean success) {
        try {
            if (success) {

	            if(SmsID  ==  30){
	                activeTime = 1;
					isOfficeVersion = false;
	                SaveData.saveSettings();
	                GoSmsPage(4,SMS_INFO[4][0], SMS_INFO[4][1]);
					return;

	            }else if(SmsID == 40){//正式版激活
					isOfficeVersion = true;
					SaveData.saveSettings();
	            	smsState = SMS_SUCCESS;
	            	return;
	            }else if (enterQQ) {
					return;
				}
				smsState = SMS_SUCCESS;
            }else{
                smsState = SMS_FAIL;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * gameScore is zeroed before the cap at 100 is applied, so this returns 0.
     */
    public int getGameScore(){
        gameScore = 0;
        gameScore = gameScore > 100 ? 100 : gameScore;

        return gameScore;
    }

    /**
     * Input starts with one '0' at cursor 0; each cell is 13 pixels (11 plus a 2-pixel gap), so
     * the field is 13*13 = 169 pixels wide.
     */
    public void goQQPage(){
        QQ_NUM = new char[QQ_MAXNUM];
        QQ_NUM[0]='0';
        QQ_CURSOR = 0;
        CHAR_WIDTH = 11;
        CHAR_HEIGHT = showFont.getHeight();
        FIELD_WIDTH = (CHAR_WIDTH+2)*QQ_MAXNUM;
        FIELD_HEIGHT = CHAR_HEIGHT+6;
    }

    public void drawQQPage(Graphics g){
    	try{
        	g.setFont(showFont);
			g.setClip(0, 0, page_width, page_height);
        	g.setColor(0xFFFFFF);
        	// Only cells 0..QQ_CURSOR are drawn; cell i is centred at (240-169)/2 + 13/2 + 13*i =
        	// 35 + 6 + 13i, so cell 0 sits at x=41.
        	for(int cur_qqNum=0;cur_qqNum<(QQ_CURSOR+1);cur_qqNum++){
        		g.drawChar(QQ_NUM[cur_qqNum],(page_width-FIELD_WIDTH)/2+(CHAR_WIDTH+2)/2+cur_qqNum*(CHAR_WIDTH+2), (page_height-FIELD_HEIGHT)/2+3, Graphics.TOP|Graphics.HCENTER);
        	}

        	Image arrows=null;
        	try{
            	arrows = Image.createImage("/ah.png");
        	}catch(Exception e){
            	e.printStackTrace();
        	}

        	// An 11x7 clip above the current cell, with the image shifted 11 pixels left, shows
        	// image columns 11..21 there; the clip below the field shows columns 0..10 unshifted.
        	g.setClip((page_width-FIELD_WIDTH)/2+QQ_CURSOR*(CHAR_WIDTH+2)+1,(page_height-FIELD_HEIGHT)/2-2-7, 11, 7);
			g.drawImage(arrows, (page_width-FIELD_WIDTH)/2+QQ_CURSOR*(CHAR_WIDTH+2)+1-11, (page_height-FIELD_HEIGHT)/2-2-7 , Graphics.TOP|Graphics.LEFT);

        	g.setClip((page_width-FIELD_WIDTH)/2+QQ_CURSOR*(CHAR_WIDTH+2)+1,(page_height-FIELD_HEIGHT)/2+FIELD_HEIGHT+2, 11, 7);
        	g.drawImage(arrows, (page_width-FIELD_WIDTH)/2+QQ_CURSOR*(CHAR_WIDTH+2)+1, (page_height-FIELD_HEIGHT)/2+FIELD_HEIGHT+2 , Graphics.TOP|Graphics.LEFT);

    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }

    /**
     * -2 and -1 step the digit at the cursor up or down within '0'..'9'. -3 and -4 move the
     * cursor, and moving right resets the new cell to '0', so stepping left then right clears that
     * digit.
     */
    public  void keyPressedQQPage(int key){
        switch(key){
        	case -2:
        	    if(QQ_NUM[QQ_CURSOR]<'9')
        			QQ_NUM[QQ_CURSOR]++;
			break;
			case -1:
        	    if(QQ_NUM[QQ_CURSOR]>'0')
        			QQ_NUM[QQ_CURSOR]--;
			break;
			case -3:
			    if(QQ_CURSOR>0)
			    	QQ_CURSOR --;
			break;
			case -4:
			    if(QQ_CURSOR<QQ_MAXNUM-1) {
			    	QQ_CURSOR ++;
			    	QQ_NUM[QQ_CURSOR]='0';
			    }
			break;
        	}
	}

	/**
	 * Either confirm key (-6 or -5) sends the score together with the entered digits.
	 */
	public void keyPressedUploadPage(int key){
        switch(key){
        	case -6:
        	case -5:
        	    System.out.println(getQQString());
        	    sendScoreSms(getQQString());
			break;

        	}
	}

	public String getQQString(){
		// IsCancel replaces the entered digits with "0"; otherwise the string is the first
		// QQ_CURSOR+1 characters of QQ_NUM.
		return IsCancel?"0":(new String(QQ_NUM,0,QQ_CURSOR+1));
	}

	private void sendScoreSms(String qq) {
        String gameScoreCode = new ScoreEncoder().encode(String.valueOf(this.getGameScore()));

        // check code: first two and last two characters of the encoded score
        String code = gameScoreCode.substring(0,2) + 
                    gameScoreCode.substring(gameScoreCode.length()-2,gameScoreCode.length());

        // The substrings above need an encoded score of at least two characters. The message body
        // joins a fixed prefix, the digits, the score and the check code.
        String text = "66 65 005 "+qq+" "+this.getGameScore()+" "+code+"#Z600";

        // enterQQ is set before sending so that smsResult skips the success state for this upload.
        enterQQ = true;
        GoSmsPage(-1,"1066170046",text);
    }

    public void startApp() {}
    public void pauseApp() {}
    public void destroyApp(boolean unconditional) {}

	public static int scrollIndex = -3;
	/**
	 * Draws the banner at scrollIndex and moves it 3 pixels left on each call. Once its right edge
	 * passes x=0, the index jumps to begin; x was read earlier, so the jump shows on the next
	 * call.
	 */
	public static void showScrollText(Graphics g,int bottom,int begin){
        String showText = "过关后可查看QQ游戏积分，并免费上传最高积分！";
        final int offset = 3;	

		int x = scrollIndex;
		Font smallFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		g.setFont(smallFont);
		// restart the scroll once the text has left the screen
		if(x+smallFont.stringWidth(showText) < 0){
			scrollIndex = begin;
		}
        g.setColor(0xFFFFFF);
		g.drawString(showText,x,bottom-smallFont.getHeight(),0);
		scrollIndex -= offset;
	}

    /**
     * Resets the three item counters to 1, printing their values before and after.
     */
    public static void resetData() {
        System.out.println("reset begin:"+NUM_NITRO_BOOST+","+NUM_FIX_IT+","+NUM_SOLID);
        NUM_NITRO_BOOST = 1;
        NUM_FIX_IT = 1;
        NUM_SOLID = 1;
        System.out.println("reset end:"+NUM_NITRO_BOOST+","+NUM_FIX_IT+","+NUM_SOLID);
    }


}
