package unnamed;

import java.util.Vector;

// 角色头像缓存链表
public final class FaceCache
{
    // 索引序号 -> 头像名
    private static String[] faceNames;

    // 缓存中按最近使用排列 (用到则移到最前, 从后清除最老的那个)
    private static Vector loadedFaces;

    static
    {
        FaceCache.faceNames = new String[60];
        FaceCache.faceNames[0] = "Face_0";
        FaceCache.faceNames[1] = "Face_1";
        FaceCache.faceNames[2] = "Face_2";
        FaceCache.faceNames[3] = "Face_3";
        FaceCache.faceNames[4] = "Face_4";
        FaceCache.faceNames[5] = "Face_5";
        FaceCache.faceNames[6] = "Face_6";
        FaceCache.faceNames[7] = "Face_7";
        FaceCache.faceNames[8] = "Face_8";
        FaceCache.faceNames[9] = "Face_9";
        FaceCache.faceNames[10] = "Face_10";
        FaceCache.faceNames[11] = "Face_11";
        FaceCache.faceNames[12] = "Face_12";
        FaceCache.faceNames[13] = "Face_13";
        FaceCache.faceNames[14] = "Face_14";
        FaceCache.faceNames[15] = "Face_15";
        FaceCache.faceNames[16] = "Face_16";
        FaceCache.faceNames[17] = "Face_17";
        FaceCache.faceNames[18] = "Face_18";
        FaceCache.faceNames[19] = "Face_19";
        FaceCache.faceNames[20] = "Face_20";
        FaceCache.faceNames[21] = "Face_21";
        FaceCache.faceNames[22] = "Face_22";
        FaceCache.faceNames[23] = "Face_23";
        FaceCache.faceNames[24] = "Face_24";
        FaceCache.faceNames[25] = "Face_25";
        FaceCache.faceNames[26] = "Face_26";
        FaceCache.faceNames[27] = "Face_27";
        FaceCache.faceNames[28] = "Face_28";
        FaceCache.faceNames[29] = "Face_29";
        FaceCache.faceNames[30] = "Face_30";
        FaceCache.faceNames[31] = "Face_31";
        FaceCache.faceNames[32] = "Face_32";
        FaceCache.faceNames[33] = "Face_33";
        FaceCache.faceNames[34] = "Face_34";
        FaceCache.faceNames[35] = "Face_35";
        FaceCache.faceNames[36] = "Face_36";
        FaceCache.faceNames[37] = "Face_37";
        FaceCache.faceNames[38] = "Face_38";
        FaceCache.faceNames[39] = "Face_39";
        FaceCache.faceNames[40] = "Face_40";
        FaceCache.faceNames[41] = "Face_41";
        FaceCache.faceNames[42] = "Face_42";
        FaceCache.faceNames[43] = "Face_43";
        FaceCache.faceNames[44] = "Face_44";
        FaceCache.faceNames[45] = "Face_45";
        FaceCache.faceNames[46] = "Face_46";
        FaceCache.faceNames[47] = "Face_47";
        FaceCache.faceNames[48] = "Face_48";
        FaceCache.faceNames[49] = "Face_49";
        FaceCache.faceNames[50] = "Face_50";
        FaceCache.faceNames[51] = "Face_51";
        FaceCache.faceNames[52] = "Face_52";
        FaceCache.faceNames[53] = "Face_53";
        FaceCache.faceNames[54] = "Face_54";
        FaceCache.faceNames[55] = "Face_55";
        FaceCache.faceNames[56] = "Face_56";
        FaceCache.faceNames[57] = "Face_57";
        FaceCache.faceNames[58] = "Face_58";
        FaceCache.faceNames[59] = "Face_59";
        FaceCache.loadedFaces = new Vector();
    }

    public static Sprite getFace(final int faceIndex)
    {
        // Faces are kept in a list ordered by recent usage. A face that
        // is used is moved to the front of the list. If the list is full,
        // the least recently used face is unloaded.
        final String faceFile = FaceCache.faceNames[faceIndex];
        String face = null;
        for (int index = 0; index < FaceCache.loadedFaces.size(); ++index)
        {
            face = (String) FaceCache.loadedFaces.elementAt(index);
            if (face.equals(faceFile))
            { // 如果找到匹配目标，则置首并返回
                // A hit moves the name to the front, so the end always holds the least recently
                // used face.
                FaceCache.loadedFaces.removeElementAt(index);
                FaceCache.loadedFaces.insertElementAt(face, 0);
                return Assets.getSprite(face);
            }
        }
        // Face was not found. Is it over the limit?
        // When the list holds faceCacheSize names, the oldest at the end is unloaded before
        // loading. Example: a limit of 4 with A,B,C,D and a new E leaves E,A,B,C.
        final int size = FaceCache.loadedFaces.size();
        if (size >= Config.faceCacheSize)
        { // 缓存已满时清除最久未用的
            face = (String) FaceCache.loadedFaces.elementAt(size - 1);
            FaceCache.loadedFaces.removeElementAt(size - 1);
            Assets.unloadImage(face);
        }
        // Faces above index 30 are strips of three frames.
        if (faceIndex > 30)
        {
            Assets.loadFace("/face.bin", faceFile, 3);
        }
        else
        {
            Assets.loadFace("/face.bin", faceFile);
        }
        FaceCache.loadedFaces.insertElementAt(faceFile, 0);
        return Assets.getSprite(faceFile);
    }

    public static void clearFaces() // 清除
    {
        // Only the list is emptied; Assets.unloadImage is not called for the faces it held.
        FaceCache.loadedFaces.removeAllElements();
    }
}
