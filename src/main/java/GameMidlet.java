/*
 * Starts the game and loads shared resources. On start it runs a launch-count trial check once per
 * process and, unless the trial has expired, shows the single menu canvas built in the
 * constructor. getDialogLines parses the whole /dialog.dlg resource into per-dialog line arrays on
 * every call. loadImages unpacks an image archive through readLittleEndianInt, readChunk and
 * readFully, which share the resourceStream and resourceOffsets fields, so those helpers work only
 * while loadImages has the stream open. cropImage cuts one cell out of a sprite sheet.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {

    private GameMenuCanvas mainScreen;
    public static GameMidlet instance;
    private int dialogCount = 0;
    private int[] dialogOffsets = null;
    private char[][] dialogChars = null;
    private String[][] dialogTexts = null;
    private int chunkLength = 0;
    private int[] dialogLineCounts = null;
    private Image croppedImage;
    private int[] resourceOffsets;
    private InputStream resourceStream = null;
    private static boolean isMasTrialStarted = false;

    public GameMidlet() {
        // destroyApp calls notifyDestroyed through this static reference.
        instance = this;
        mainScreen = new GameMenuCanvas();
    }

    @Override
    protected void startApp() throws MIDletStateChangeException {
        // The static flag limits the trial check to the first startApp; later calls after a pause
        // go straight to the menu.
        if (!GameMidlet.isMasTrialStarted) {
            boolean expired =
                    TrialOnLaunches.expirationOnLaunches(this);
            if (expired) {
                // When the trial has expired, startApp returns without setting any screen.
                return;
            } else {
                GameMidlet.isMasTrialStarted = true;
                TrialOnLaunches.setIsCheckedExpiration();
            }
        }
        showMainScreen();
    }

    // Reads every dialog from /dialog.dlg and returns the lines of the requested one
    public String[] getDialogLines(int dialogId) {
        DataInputStream dataIS = null;
        dataIS = new DataInputStream(getClass().getResourceAsStream("/dialog.dlg"));
        try {
            // The layout is a dialog count, one int that is skipped before the first entry, then
            // for each dialog its line count and a cumulative end offset counted in chars.
            dialogCount = dataIS.readInt();
            dialogOffsets = new int[dialogCount];
            dialogLineCounts = new int[dialogCount];
            dialogChars = new char[dialogCount][];
            dialogTexts = new String[dialogCount][];
            for (int i = 0; i < dialogCount; i++) {
                if (i == 0) {
                    dataIS.readInt();
                }
                dialogLineCounts[i] = dataIS.readInt();
                dialogOffsets[i] = dataIS.readInt();
            }
            for (int i = 0; i < dialogCount; i++) {
                if (i == 0) {
                    chunkLength = dialogOffsets[i];
                    dialogChars[i] = new char[chunkLength];
                } else {
                    // Offsets are cumulative, so a dialog's length is the gap to the previous one:
                    // offsets 40 and 100 give dialog 1 a length of 60 chars.
                    chunkLength = dialogOffsets[i] - dialogOffsets[i - 1];
                    dialogChars[i] = new char[chunkLength];
                }
                dialogTexts[i] = new String[dialogLineCounts[i]];
                for (int j = 0; j < dialogLineCounts[i]; j++) {
                    // Each line reads chars until a '\n', which stays at the end of the line; k
                    // restarts for every line, so no single line can be longer than the dialog's
                    // chunk length.
                    for (int k = 0; k < chunkLength; k++) {
                        dialogChars[i][k] = dataIS.readChar();
                        if (dialogChars[i][k] == '\n') {
                            dialogTexts[i][j] =
                                    new StringBuffer().append(dialogTexts[i][j] == null ? "" : dialogTexts[i][j]).
                                    append(dialogChars[i][k]).toString();
                            break;
                        }
                        if (dialogTexts[i][j] == null) {
                            dialogTexts[i][j] =
                                    new StringBuffer().append("").append(dialogChars[i][k]).
                                    toString();
                        } else {
                            dialogTexts[i][j] =
                                    new StringBuffer().append(dialogTexts[i][j]).
                                    append(dialogChars[i][k]).toString();
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                dataIS.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            dataIS = null;
        }
        // The file is reparsed on every call; after an IOException, dialogTexts holds only what
        // was read before the failure.
        return dialogTexts[dialogId];
    }

    public Image cropImage(Image srcImage, int x, int y, int width,
            int height) {
        // The new image is filled with ARGB 0, so pixels not covered by the drawn sheet stay
        // transparent.
        croppedImage = DirectUtils.createImage(width, height, 0);
        // x and y are cell indices, not pixels: with x = 2 and width = 16 the sheet is drawn at
        // -32, so its columns 32 to 47 land in the new image.
        croppedImage.getGraphics().drawImage(srcImage, -x * width, -y * height,
                Graphics.LEFT | Graphics.TOP);
        return croppedImage;
    }

    private int readLittleEndianInt() throws Exception {
        int retVal = 0;
        byte[] buf = new byte[4];
        buf = readFully(buf);
        // The low byte comes first, and the top byte is not masked, so its sign becomes the sign
        // of the result; bytes 0x10, 0, 0, 0 give 16.
        retVal = ((buf[0] & 0xFF) + ((buf[1] & 0xFF) << 8) + ((buf[2] & 0xFF) << 16) + (buf[3] << 24));
        buf = null;
        return retVal;
    }

    private byte[] readChunk(int chunk) {
        // The chunk size is the gap between two consecutive offsets, so offset chunk + 1 must
        // exist.
        byte chunkBuffer[] = new byte[resourceOffsets[chunk + 1] - resourceOffsets[chunk]];
        try {
            chunkBuffer = readFully(chunkBuffer);
        } catch (Exception e) {
        }
        return chunkBuffer;
    }

    private byte[] readFully(byte chunkBuffer[]) {
        try {
            int pos = 0;
            do {
                // read may return fewer bytes than asked, so the loop repeats until the buffer is
                // full or the stream ends.
                int len = resourceStream.read(chunkBuffer, pos,
                        chunkBuffer.length - pos);
                pos += len;
                if (len == -1 || pos >= chunkBuffer.length) {
                    break;
                }
            } while (true);
        } catch (Exception e) {
            return chunkBuffer;
        }
        return chunkBuffer;
    }

    // The resource starts with an image count and an offset table, followed by the image data
    protected Image[] loadImages(String resource) {
        resourceStream = null;
        try {
            resourceStream = getClass().getResourceAsStream(resource);
            // A header value of 3 gives 4 offsets and 3 images; the fourth slot of results is
            // never filled and stays null.
            int imageCount = readLittleEndianInt() + 1;
            Image[] results = new Image[imageCount];
            resourceOffsets = new int[imageCount];
            for (int i = 0; i < imageCount; i++) {
                resourceOffsets[i] = readLittleEndianInt();
            }
            for (int i = 0; i < imageCount - 1; i++) {
                byte chunkBuffer[] = readChunk(i);
                try {
                    results[i] = Image.createImage(chunkBuffer, 0,
                            chunkBuffer.length);
                } catch (Exception e) {
                    // An image that cannot be decoded leaves a null slot, and the remaining images
                    // still load.
                    results[i] = null;
                }
            }
            return results;
        } catch (Exception e) {
            // A failure while reading the header or the offset table returns null; finally still
            // closes the stream and clears the field.
            return null;
        } finally {
            try {
                resourceStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            resourceStream = null;
        }
    }

    @Override
    public void destroyApp(boolean unconditional) {
        instance.notifyDestroyed();
    }

    @Override
    public void pauseApp() {
        // Do nothing
    }

    public void showMainScreen() {
        Display.getDisplay(this).setCurrent(mainScreen);
    }
}
