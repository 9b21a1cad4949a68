/*
 * Maps raw device key codes and touch positions onto 13 boolean key slots that the rest of the
 * game polls. setKeyState picks a slot by testing Config key codes and Config.keyGroups entries in
 * a fixed order, so the first matching branch wins. handleTouchRegion turns a touch inside a
 * Config.keyTable rectangle into a key code and feeds it through that same path. isKeyDown and
 * firstPressedKey read the slots, clearKeys resets them, and drawTouchOverlay loads the touch key
 * image on first use and draws it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 输入检测类
public final class KeyInput
{

    // 当前按键
    private static boolean[] keyStates;

    private static Image touchImage;

    private static boolean imageAvailable;

    static
    {
        KeyInput.keyStates = new boolean[13]; // 13 个内部按键状态
        KeyInput.touchImage = null;
        KeyInput.imageAvailable = true;
    }

    public static void setKeyState(final boolean pressed, final int keyCode)
    {
        // -1 means no slot, so a key code that matches no branch leaves every slot unchanged;
        // groups 2, 8, 4 and 6 feed slots 2 to 5 and group 5 feeds slot 6.
        int stateIdx = -1;
        // 将实际按键编号匹配到内部按钮ID
        if (KeyInput.matchesKeyGroup(2, keyCode)
                        || keyCode == Config.keyUp)
        {
            stateIdx = 2;
        }
        else if (keyCode == Config.keyDown || KeyInput.matchesKeyGroup(8, keyCode))
        {
            stateIdx = 3;
        }
        else if (keyCode == Config.keyLeft || KeyInput.matchesKeyGroup(4, keyCode))
        {
            stateIdx = 4;
        }
        else if (keyCode == Config.keyRight || KeyInput.matchesKeyGroup(6, keyCode))
        {
            stateIdx = 5;
        }
        else if (keyCode == Config.keyLeftSoft || KeyInput.matchesKeyGroup(Config.confirmGroup, keyCode) || KeyInput.matchesKeyGroup(5, keyCode) || keyCode == Config.keySelect)
        {
            if (keyCode == Config.keyLeftSoft)
            {
                // The left soft key also sets slot 0, and the right soft key also sets slot 1.
                // firstPressedKey returns the lowest index, so these slots win over slots 6 and 7.
                KeyInput.keyStates[0] = pressed;
            }
            stateIdx = 6;
        }
        else if (keyCode == Config.keyRightSoft || KeyInput.matchesKeyGroup(Config.cancelGroup, keyCode))
        {
            if (keyCode == Config.keyRightSoft)
            {
                KeyInput.keyStates[1] = pressed;
            }
            stateIdx = 7;
        }
        else if (KeyInput.matchesKeyGroup(7, keyCode))
        {
            stateIdx = 8;
        }
        else if (KeyInput.matchesKeyGroup(9, keyCode))
        {
            stateIdx = 9;
        }
        else if (KeyInput.matchesKeyGroup(0, keyCode))
        {
            stateIdx = 10;
        }
        else if (KeyInput.matchesKeyGroup(10, keyCode))
        {
            stateIdx = 11;
        }
        else if (KeyInput.matchesKeyGroup(11, keyCode))
        {
            stateIdx = 12;
        }
        // A release passes pressed=false through the same mapping, so it clears exactly the slot
        // the press set.
        if (stateIdx >= 0)
        {
            KeyInput.keyStates[stateIdx] = pressed;
        }
    }

    /**
     * action is a slot index from 0 to 12 as assigned by setKeyState.
     */
    public static boolean isKeyDown(final int action)
    {
        return KeyInput.keyStates[action];
    }

    // 取首个被按下的按键, 否则 (-1)
    public static byte firstPressedKey()
    {
        // Scanning starts at slot 0, so lower slots take priority: with slots 4 and 6 both down
        // the result is 4.
        byte i = 0;
        while (i < KeyInput.keyStates.length)
        {
            if (KeyInput.keyStates[i])
            {
                return i;
            }
            ++i;
        }
        return -1;
    }

    // 清除全部按键状态
    public static void clearKeys()
    {
        // 13 matches the length of keyStates set up in the static block.
        for (int i = 0; i < 13; ++i)
        {
            KeyInput.keyStates[i] = false;
        }
    }

    // 按键编号是否属于指定按键组
    private static boolean matchesKeyGroup(final int group, final int keyCode)
    {
        // Config.keyGroups is one flat array with groupSize codes per group; with groupSize 3,
        // group 2 checks entries 6, 7 and 8.
        for (int i = 0; i < Config.groupSize; ++i)
        {
            if (keyCode == Config.keyGroups[group * Config.groupSize + i])
            {
                return true;
            }
        }
        return false;
    }

    // 如果触点在触屏按键区域内则转换成对应的按键事件
    public static void handleTouchRegion(final int x, final int y, final boolean pressed)
    {
        if (!Config.keyTableEnabled)
        {
            return;
        }
        // Config.keyTable holds records of five shorts: four rectangle values passed to
        // DataUtil.inRect, then the key code. The first record that contains the point wins.
        int i = 0;
        final short[] keyTable = Config.keyTable;
        final int length = keyTable.length;
        short keyCode = 0;
        while (i < length)
        {
            if (DataUtil.inRect(x, y, keyTable[i], keyTable[i + 1], keyTable[i + 2], keyTable[i + 3]))
            {
                keyCode = keyTable[i + 4];
                break;
            }
            i += 5;
        }
        // Zero means no record matched, so a touch outside every region changes no slot.
        if (keyCode != 0)
        {
            setKeyState(pressed, keyCode);
        }
    }

    // 绘制触屏按键图片，加载失败后不再尝试
    public static void drawTouchOverlay(final Graphics g)
    {
        if (!Config.touchEnabled || !KeyInput.imageAvailable)
        {
            return;
        }
        // The image is created on the first call and then reused on later calls.
        if (KeyInput.touchImage == null && KeyInput.imageAvailable)
        {
            try
            {
                KeyInput.touchImage = Image.createImage("/touch.png");
            }
            catch (final Exception e)
            {
                KeyInput.imageAvailable = false;
                return;
            }
        }
        // Anchor 0 is treated as top-left by the platform Graphics, so the image's corner sits at
        // Config.touchX, Config.touchY.
        g.drawImage(KeyInput.touchImage, Config.touchX, Config.touchY, 0);
    }
}
