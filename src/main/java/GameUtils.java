/*
 * Static helpers for the game: random rolls from one shared generator, PNG loading from the
 * resource root, fixed text tables for the intro, help and pre-fight taunts, and a three-entry
 * high-score table in the "wsScore" record store. Slot rc of the table is record rc + 1, eight
 * bytes big-endian. loadScores only reads the table, while saveScore reads it, ranks the new score
 * into it and writes it back.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameUtils
{
	/**
	 * Shared by randomRange and rollPercent.
	 */
	public static Random random = new Random();
	public static int creditsY;

	public static String introTexts[] =
	{
		"水门一族要选出新的掌", "门人，做为一心立志成",
		"为英雄的主角水丸自然", "不会错过这个机会。水",
		"丸能否打败水门一族的", "三大高手--精通拳法的",
		"无敌神拳、善长腿法的", "夺命书生、掌门人聪颖",
		"的女儿水影，还有功力", "深厚的老掌门，成为新",
		"一代水门族的领袖呢？", "虽然征程漫漫、困难重",
		"重，水丸还是下定决心", "向掌门人宝座发起冲击",
		"，面对众多高手，水丸", "的命运将掌握在你的手", "中. . ."
	};

	public static int helpFirstLine;

	public static String helpTexts[] =
	{
		"[游戏描述]", "游戏是一款中国武侠风格的",
		"格斗游戏，画面精美、节奏", "紧张，需要玩家集中全部精",
		"力来挑战关卡，如何合理的", "利用各种必杀是制胜关键。",
		"游戏中主角水丸需要战胜水", "门族的三大高手和掌门人，",
		"成为新的水门族帮主。虽然", "高手林立、困难重重，但是",
		"水丸还是下定了决心要成为", "帮主。", "", "[游戏规则]",
		"按照屏幕下方的提示按相应", "的数字键（1或2）即可，按",
		"错键位角色将后退一定距离", "，后退到场边时会遭到惩罚",
		"而损失生命值，生命值先损", "失完的一方为败。游戏中和",
		"每个敌人的战斗采用三局两", "胜制，打败所有敌人即可通",
		"关。连续正确按键可以形成", "连击，连击数越高得到分数",
		"越高，而且达成一定连击数", "可以增加气力值，气力值达",
		"到三个数值等级就可以发动", "效果不同的三种必杀。此外",
		"，当玩家连续按错5次后将", "进入第二种攻击模式--负模",
		"式，即出现1时按2，出现2", "时按1，当达到一定连击数",
		"时，可以增加玩家的生命值", "或气力值。", "", "[游戏操作]",
		"左软键或确定键：确定", "右软键：",
		"游戏中暂停并调出菜单", "数字1键：输入攻击", "数字2键：输入攻击",
		"数字3键：发动必杀", "", "[客服信息]",
		"客服电话：10000000", "24小时客服手机：", "10000000000",
		"客服邮箱：", "support@game.example"
	};
	public static final String playerTaunts[] =
	{"多强的对手我都要战胜！",
		"修炼多年，终于能展示我的实力了！",
		"哼哼，小看我一定让你吃尽苦头！",
		"最后的胜利一定是我的！",
		"无论输赢，我都会拼尽全力打好这一战！",
		"帮主的位子一定是我的！"};

	public static final String enemyTaunts[] =
	{"呵呵，没想到对手是一个毛头小孩子。",
		"这么弱的人也值得我出手？",
		"看我怎么样在三招之内打败你！",
		"掌门人的地位岂是你能挑战的？",
		"三成的功力就足以对付你了！",
		"臭小子，等着受死吧！"};

	/**
	 * Returns a value from 1 to range inclusive, e.g. range 6 gives 1 to 6; range must be non-zero
	 * or the remainder throws ArithmeticException.
	 */
	public static final int randomRange(int range)
	{
		return Math.abs(random.nextInt()) % range + 1;
	}

    public static final boolean rollPercent(int rate) {
        // The remainder falls in 0..99, so rate 30 succeeds for 30 of those 100 values; a rate of
        // 0 or less never succeeds.
        if ((Math.abs(random.nextInt()) % 100) < rate)
            return true;
        else
            return false;
    }

    public static final Image loadImage(String imageName) {
        Image result = null;
        try {
            // The name is given without slash or extension, so "hero" loads "/hero.png"; on any
            // failure the error is printed and null is returned.
            result = Image.createImage( "/" + imageName + ".png"  );
        }
        catch (Exception e) {
            System.out.println( "Image Load err: " + e );
        }
        return result;
    }

	public static final long[] loadScores()
	{
		long scores[] = new long[3];
		byte storeBytes[][] = new byte[3][8];

		try
		{
			// With create set to false a missing store throws, and the outer catch reports all
			// three scores as 0.
			RecordStore store = RecordStore.openRecordStore("wsScore", false);

			for (int rc = 0; rc < 3; rc++)
			{
				try
				{
					store.getRecord(rc + 1, storeBytes[rc], 0);
					// Rebuilds the long from its eight bytes, high byte first; toUnsigned stops a
					// negative byte from sign-extending over the higher bits.
					scores[rc] = (toUnsigned(storeBytes[rc][0]) << 56)
						| (toUnsigned(storeBytes[rc][1]) << 48)
						| (toUnsigned(storeBytes[rc][2]) << 40)
						| (toUnsigned(storeBytes[rc][3]) << 32)
						| (toUnsigned(storeBytes[rc][4]) << 24)
						| (toUnsigned(storeBytes[rc][5]) << 16)
						| (toUnsigned(storeBytes[rc][6]) << 8)
						| toUnsigned(storeBytes[rc][7]);
				}
				catch (InvalidRecordIDException irie)
				{
					// A slot whose record does not exist reads as score 0.
					scores[rc] = 0;
				}
				catch (Exception e)
				{}
			}

			store.closeRecordStore();
		}
		catch (Exception e)
		{
			scores[0] = 0;
			scores[1] = 0;
			scores[2] = 0;
		}

		return scores;
	}

	public static final long toUnsigned(byte inputByte)
	{
		if (inputByte < 0)
		{
			// Masks a negative byte back to its 0..255 value, e.g. -1 becomes 255.
			return inputByte & 0xFF;
		}
		else
		{
			return inputByte;
		}
	}

	/**
	 *保存得分记录
	 * @param newScore long
	 */
	public static final void saveScore(long newScore)
	{
		long scores[] = new long[3];
		byte storeBytes[][] = new byte[3][8];

		try
		{
			// With create set to true the store is made if absent.
			RecordStore store = RecordStore.openRecordStore("wsScore", true);

			for (int rc = 0; rc < 3; rc++)
			{
				try
				{
					store.getRecord(rc + 1, storeBytes[rc], 0);

					scores[rc] = (toUnsigned(storeBytes[rc][0]) << 56)
						| (toUnsigned(storeBytes[rc][1]) << 48)
						| (toUnsigned(storeBytes[rc][2]) << 40)
						| (toUnsigned(storeBytes[rc][3]) << 32)
						| (toUnsigned(storeBytes[rc][4]) << 24)
						| (toUnsigned(storeBytes[rc][5]) << 16)
						| (toUnsigned(storeBytes[rc][6]) << 8)
						| toUnsigned(storeBytes[rc][7]);
				}
				catch (InvalidRecordIDException irie)
				{
					// -1 marks an empty slot, so any non-negative score ranks above it and the
					// slot is skipped when writing.
					scores[rc] = -1;
				}
				catch (Exception e)
				{}
			}

			// Ties rank above the existing entry, and lower entries shift down, dropping the old
			// third. Example: 500, 300, -1 with new 400 gives 500, 400, 300.
			if (newScore >= scores[0])
			{
				scores[2] = scores[1];
				scores[1] = scores[0];
				scores[0] = newScore;
			}
			else
			{
				if (newScore >= scores[1])
				{
					scores[2] = scores[1];
					scores[1] = newScore;
				}
				else
				{
					if (newScore >= scores[2])
					{
						scores[2] = newScore;
					}
				}
			}

			for (int rc = 0; rc < 3; rc++)
			{
				// Slots still holding -1 are left unwritten.
				if (scores[rc] >= 0)
				{
					storeBytes[rc][0] = (byte)( (scores[rc] >>> 56)  & 0xFF);
					storeBytes[rc][1] = (byte) ( (scores[rc] >>> 48)  & 0xFF);
					storeBytes[rc][2] = (byte) ( (scores[rc] >>> 40) & 0xFF);
					storeBytes[rc][3] = (byte) ( (scores[rc] >>> 32)  & 0xFF);
					storeBytes[rc][4] = (byte) ( (scores[rc] >>> 24)  & 0xFF);
					storeBytes[rc][5] = (byte) ( (scores[rc] >>> 16)  & 0xFF);
					storeBytes[rc][6] = (byte) ( (scores[rc] >>> 8)  & 0xFF);
					storeBytes[rc][7] = (byte) (scores[rc]  & 0xFF);

					try
					{
						// Overwrites an existing record; if the ID does not exist yet, setRecord
						// throws InvalidRecordIDException and addRecord appends the bytes instead.
						store.setRecord(rc + 1, storeBytes[rc], 0, storeBytes[rc].
										length);
					}
					catch (InvalidRecordIDException e1)
					{
						try
						{
							store.addRecord(storeBytes[rc], 0, storeBytes[rc].length);
						}
						catch (Exception e)
						{}
					}
					catch (Exception e)
					{}
				}
			}

			store.closeRecordStore();
		}
		catch (Exception e)
		{
			// Any failure to open or close the store is only logged, and the score is lost.
			System.out.println("Error:SaveRecordStore");
		}
	}
}
