/*
 * Starts the game and loads all of its static data before the first screen is shown. startApp
 * reads a length-prefixed block from /gamedata.bin through DataUtil, decodes it with the bytes of
 * a fixed key string, and parses its sections in a fixed order into the arrays on GameData and
 * into FlagStore. It then applies the key, runs GameData.init, loads the stored flags, and only
 * then creates the GameCanvas, makes it current and starts it on its own thread. openUrl reaches
 * the platform through the static instance that the constructor sets.
 */
package engine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Config;
import unnamed.DataUtil;
import unnamed.FlagStore;
import unnamed.GameData;
import unnamed.GameCanvas;

public class GameMIDlet extends MIDlet {

   private GameCanvas canvas;
   /**
    * Set by the constructor so that the static openUrl can call platformRequest without being
    * handed a MIDlet.
    */
   private static GameMIDlet instance;

   public GameMIDlet() {
      instance = this;
   }

   public void startApp() {
      // startApp runs again when the MIDlet resumes. Once the canvas exists, returning here keeps
      // the data from being read and parsed a second time.
      if(canvas != null) return;
      
      try {
         Config.init();
         String key = "Lotus";
         byte[] keyData = key.getBytes();
         
         // 读取数据包并用密钥解码
         DataUtil.loadFile("/gamedata.bin", -1);
         // The file opens with the length of the encoded block. readFully then reads exactly that
         // many bytes, or throws if the file is shorter.
         byte[] data = new byte[DataUtil.stream.readInt()];
         DataUtil.stream.readFully(data);
         DataUtil.stream.close();
         int count;
         GameData.decode(data, keyData);
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
         
         // Each section begins with its own count, and the sections must be read in this exact
         // order. Reading one out of turn shifts every later read.
         GameData.names = new String[count = stream.readInt()];
         for(int i = 0; i < count; ++i) {
            GameData.names[i] = stream.readUTF();
         }
         
         GameData.messages = new String[count = stream.readInt()];
         for(int i = 0; i < count; ++i) {
            GameData.messages[i] = stream.readUTF();
         }
         
         GameData.entryTexts = new String[count = stream.readInt()];
         // The three entry arrays share one count, so a given index refers to the same entry in
         // each of them.
         GameData.entryParams = new int[count];
         GameData.entryExtras = new int[count];
         for(int i = 0; i < count; ++i) {
            GameData.entryTexts[i] = stream.readUTF();
            GameData.entryParams[i] = stream.readInt();
            GameData.entryExtras[i] = stream.readInt();
         }
         FlagStore.load(stream);
         
         // 下标从1开始
         GameData.learnTables = new short[count = stream.readInt() + 1][];
         for(int i = 1; i < count; ++i) {
            short[] skills = new short[stream.readInt()];
            for(int j = 0; j < skills.length; ++j) {
               skills[j] = stream.readShort();
            }
            GameData.learnTables[i] = skills;
         }
         
         // This uses the same one-based layout as learnTables, so slot 0 stays null.
         GameData.descriptions = new String[count = stream.readInt() + 1];
         for(int i = 1; i < count; ++i) {
            GameData.descriptions[i] = stream.readUTF();
         }

         // Unlike the two tables above, these are zero-based. Fighter reads them with fighterIndex
         // - 1.
         GameData.growthTables = new int[count = stream.readInt()][];
         for(int i = 0; i < count; ++i) {
            int[] growthTable = new int[stream.readInt()];
            for(int j = 0; j < growthTable.length; ++j) {
               growthTable[j] = stream.readInt();
            }

            GameData.growthTables[i] = growthTable;
         }
         
         stream.close();
         // The key is applied only after every section has been parsed from the decoded copy.
         GameData.applyKey(keyData);
         
         GameData.init();
         FlagStore.loadFromStorage();
         
         canvas = new GameCanvas(this);
         Display.getDisplay(this).setCurrent(canvas);
         new Thread(canvas).start();
      } catch (Exception e) {
         e.printStackTrace();
         notifyDestroyed();
      }
   }

   /**
    * Returns false instead of throwing when the request fails.
    */
   public static boolean openUrl(String url) {
      try {
         return instance.platformRequest(url);
      } catch (Exception e) {
         return false;
      }
   }

   public void pauseApp() {
      
   }

   public void destroyApp(boolean unconditional) {
      canvas.shutdown();
   }
}
