package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Shared helpers: background loading of a game, text wrapping, the saved score table, image
 * regions, index stepping and random numbers.
 */
public final class GameUtil implements Runnable {

    /** True from startLoading() until the game's images are loaded and the game is reset. */
    static boolean loading;
    private static Random random = new Random();
    /**
     * Sprite.paint's transform code (0 none, 1 left-right, 2 top-bottom, 3 both) as the MIDP
     * transform that draws it.
     */
    private static int[] transforms = new int[]{
        Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180
    };

    /** Loads the game off the frame thread; the loading bar waits until loading is cleared. */
    void startLoading() {
        loading = true;
        new Thread(this).start();
    }

    public void run() {
        try {
            MainCanvas.loadGameImages();
            MainCanvas.resetGame();
            Transition.play(8);
        } catch (Exception ex) {
            System.out.println("loading ex = " + ex);
        }
        loading = false;
    }

    /**
     * Breaks the text at every breakChar, and wraps it character by character so that no line is
     * wider than width pixels in the given font.
     */
    static String[] splitLines(String text, Font font, int width, char breakChar) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == breakChar) {
                lines.addElement(line.toString());
                line.setLength(0);
                continue;
            }
            if (line.length() > 0 && font.stringWidth(line.toString() + c) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            line.append(c);
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Reads the score table from the record store; a store not made yet leaves it as it is. */
    static void loadRecords(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < MainCanvas.rankScores.length; i++) {
                    MainCanvas.rankScores[i] = in.readInt();
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreNotFoundException ex) {
            // No scores saved yet.
        } catch (Exception ex) {
            System.out.println("loadRecords ex = " + ex);
        }
    }

    /** Writes the score table to the record store as its first record. */
    static void saveRecords(String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < MainCanvas.rankScores.length; i++) {
                out.writeInt(MainCanvas.rankScores[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            System.out.println("saveRecords ex = " + ex);
        }
    }

    /** Draws the region (srcX, srcY, width, height) of the image with its top-left at (x, y). */
    static void drawRegion(Graphics g, int srcX, int srcY, int width, int height, int x, int y, Image image) {
        g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws part {srcX, srcY, width, height} with its top-left at (x, y), turned as dir says. */
    static void drawParts(Graphics g, short[] part, int x, int y, int dir, Image image) {
        g.drawRegion(image, part[0], part[1], part[2], part[3], transforms[dir], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** One step back; below min wraps to max. */
    static int prevIndex(int min, int max, int index) {
        return index <= min ? max : index - 1;
    }

    /** One step on; past max wraps to min. */
    static int nextIndex(int min, int max, int index) {
        return index >= max ? min : index + 1;
    }

    /** A random number from min to max, both included. */
    static int random(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }
}
