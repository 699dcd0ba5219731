/*
 * Runs a game as a MIDlet and serves it localized strings, saved settings, packed resources,
 * random numbers and decoded sprite and font tables, mostly through static fields shared with
 * GameAssets. startApp creates the GameAssets canvas and starts its thread, and destroyApp stores
 * the language index and writes every saved slot to one record store. loadState reads that store
 * back into savedRecords and applies the five option bytes, so gameCanvas must already exist
 * because options 0, 1 and 4 call into it. Resource reads go through readResourceBytes or
 * openResourceStream, which look an id up in /table.raw, switch the loaded bank in resourceData
 * and then fall back to standalone files. initTables must run before loadSpriteSheet or
 * loadTextEntry, since both fill the slot arrays it allocates.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MainMidlet extends MIDlet
{
    //###############################
    //##    LOCALIZATION SECTION   ##
    //###############################

    private String[] stringValues;
    /**
     * Ids parallel to stringValues; getString binary-searches this array, so the ids in the string
     * file must be in ascending order.
     */
    private int[] stringKeys;

    /**
     * Set by selectStringFile to the first candidate string file that exists, or null when none
     * does.
     */
    private String stringFilePath;

    /**
     * Lower-cased platform locale, or the value passed to setLocale; null until the first
     * getString call that has to load strings.
     */
    private String localeCode;

    //###############################
    //##    SETTINGS SAVE AND LOAD SECTION   ##
    //###############################

    private String stateRecordName;
    /**
     * Name of the record store that holds all of savedRecords as a single record; saveState writes
     * it and loadState reads it.
     */
    private String saveRecordName;

    /** Game implementation object. */
    public static GameAssets gameCanvas;

    /** Application thread. */
    public static Thread gameThread;

    /** Application display object. */
    public static Display display;

    /**
     * Seven slots addressed through setRecord and getRecord with an offset of 2, so index -2 is
     * slot 0 (language index), -1 is slot 1 (option bytes) and 0 to 4 are slots 2 to 6.
     */
    private byte[][] savedRecords;

    /** Set while state option 0 is on. */
    public boolean musicOffSelected;

    /** Set while state option 1 is on. */
    public boolean musicEnabled;

    /**
     * The five option bytes; loadState also stores this same array in slot 1, so in-place changes
     * made by setStateValue are written by the next saveState.
     */
    public byte[] stateBytes;

    /**
     * When false, syncSoundOptions forces options 0 and 1 off.
     */
    public boolean soundEnabled;


    //###############################
    //##    RESOURCE LOADER SECTION ##
    //###############################

    public static int resourceSize;
    /**
     * Flag byte of the resource most recently located by openResourceStream or by the in-memory
     * path of readResourceBytes.
     */
    public static int resourceFlag;
    /**
     * Whole contents of the currently loaded bank file; null before the first load, after
     * releaseResource, or when the read failed.
     */
    public static byte[] resourceData;
    
    /**
     * Pairs of (resource id, bank number) read once from /table.raw; when it is null every id is
     * looked up in bank 1.
     */
    private static byte[] resourceTable;
    /**
     * Zero until loadResourceBank runs; selectBank compares against it to avoid reloading the same
     * bank.
     */
    private static int currentBank;


    //###############################
    //##    Random generator section
    //###############################

    public static long randomSeed;


    //###############################
    //##    IMAGE LOADER SECTION    ##
    //###############################

    public static int[] fontDescriptors;
    /**
     * Up to 32 sprite sheets; the index returned by loadSpriteSheet selects the array of images.
     */
    public static Image[][] spriteImages;
    /**
     * For each sprite slot, two ints per image: x offset at 2k and y offset at 2k+1.
     */
    public static int[][] spriteOffsets;

    /** Alpha value for images in sprite packs */
    public static int alphaValue;

    /**
     * For each of the three text entry slots, the descriptor index that loadTextEntry read for it.
     */
    public static int[] fontDescriptorIds;
    /**
     * Line height of each text entry slot, read as an unsigned byte.
     */
    public static int[] fontHeights;
    /**
     * Per text entry slot: element 0 is the minimum width for spaces and element m+1 is the width
     * of glyph m.
     */
    public static int[][] charWidths;
    /**
     * Characters of each text entry slot; a null element marks a free slot for loadTextEntry.
     */
    public static String[] fontGlyphs;

    /**
     * System fonts created by loadTextEntry; fontCount is the next free index, up to 8.
     */
    public static Font[] fonts;

    public static int fontCount;
    /**
     * Names read for custom image fonts; fontNameCount is the next free index, up to 8.
     */
    public static String[] fontNames;
    public static int fontNameCount;

    /** This reference is used to load resources */
    public static Class resourceClass;

    //###############################
    //##    Constructor
    //###############################

    static {
        System.gc();

        // Initialize randomizer
        randomSeed = System.currentTimeMillis();
        // Passed to GameAssets.encodePng for each run-length encoded frame that loadSpriteSheet
        // stores.
        alphaValue = 255;
    }

    public MainMidlet()
    {
        // Every static resource loader calls getResourceAsStream on this class, so those methods
        // can run only after an instance has been constructed.
        resourceClass = this.getClass();

        soundEnabled = true;
    }

    public final GameAssets createGameCanvas() throws IOException
    {
        return new GameAssets(this);
    }

    //###############################
    //##    LOCALIZATION SECTION   ##
    //###############################

    public final String getString(int id)
    {
        // Id 0 yields an empty string without loading the string file, while an unknown id yields
        // null.
        if (id == 0)
        {
            return "";
        }

        // Load *.ini file
        if (stringValues == null)
        {
            // The locale is read from the platform once; a missing property or an exception while
            // reading it leaves an empty code, which matches only the plain /sr.ini file.
            if (localeCode == null)
            {
                try
                {
                    localeCode = System.getProperty("microedition.locale");

                    if (localeCode == null)
                    {
                        localeCode = "";
                    }
                }
                catch (Exception e)
                {
                    localeCode = "";
                }

                // Lower-casing lets the code match file names and language prefixes, for example
                // "en-US" becomes "en-us".
                localeCode = localeCode.toLowerCase();
            }

            selectStringFile();

            String file = stringFilePath;

            // The file starts with an int language count and then, per language, a UTF code and an
            // int absolute offset of that language's block, which holds an int count, an int flags
            // word and (int id, UTF text) pairs.
            DataInputStream in = new DataInputStream(resourceClass.getResourceAsStream(file));
            String lang;
            int bytesRead;
            int blockStart;

            try
            {
                int languageCount = in.readInt();

                bytesRead = 4;
                blockStart = 0;
                int i = 0;

                // Stops at the first code that is a prefix of the locale; when none matches, the
                // last entry's block is used, so for "fr-fr" with entries "en" and "de" the "de"
                // block is loaded.
                do
                {
                    lang = in.readUTF();
                    blockStart = in.readInt();
                    // Each entry takes a 2-byte UTF length, the code bytes and a 4-byte offset;
                    // counting one byte per character matches the UTF encoding for ASCII codes,
                    // e.g. with "en" then "de" chosen, bytesRead grows 4 to 12 to 20, so an offset
                    // of 100 skips 80 bytes.
                    bytesRead += 4 + lang.length() + 2;
                }
                while (++i < languageCount && !localeCode.startsWith(lang));

                // blockStart is an absolute position in the file, so subtracting the bytes already
                // read gives the distance to skip.
                long skip = blockStart - bytesRead;

                // InputStream.skip may skip fewer bytes than requested, so the loop repeats until
                // the full distance is covered.
                for (long skipped = 0L;
                     skipped != skip;
                     skipped += in.skip(skip - skipped));

                int stringCount = in.readInt(); /* string count */

                // The flags word is read only to move past it.
                in.readInt(); /* flags */

                stringValues = new String[stringCount];
                stringKeys = new int[stringCount];

                for (i = 0; i < stringCount; ++i)
                {
                    stringKeys[i] = in.readInt();
                    stringValues[i] = in.readUTF();
                }

                in.close();
            }
            catch (Exception e)
            {
            }
        }

        // Search the string database
        int idx = -1;

        {
            // Binary search over the sorted keys; for keys [3, 7, 12] and id 7 the first probe is
            // position (0 + 2) >> 1 = 1, which matches at once.
            int i = 0;
            int j = stringKeys.length - 1;
            int position;

            while (i <= j)
            {
                position = (i + j) >> 1;

                if (id == stringKeys[position])
                {
                    idx = position;
                    break;
                }
                else if (id > stringKeys[position])
                {
                    i = position + 1;
                }
                else if (id < stringKeys[position])
                {
                    j = position - 1;
                }
            }
        }

        if (idx != -1)
        {
            String str = stringValues[idx];
            return str;
        }

        return null;
    }


    /** Finds resource name by checking if resource exists */
    public static String findResource(String resource)
    {
        // Existence is tested by opening the resource stream and checking it for null.
        if (resourceClass.getResourceAsStream(resource) != null)
        {
            return resource;
        }
        return null;
    }

    public final void setLocale(String locale)
    {
        // Clearing both tables makes the next getString reload strings using this locale instead
        // of the platform one.
        localeCode = locale;
        stringValues = null;
        stringKeys = null;
    }

    public final void selectStringFile()
    {
        // Candidates are tried in order; for locale "en-us" these are /sr_en-us.ini, then
        // /sr_en.ini from the first two characters, then /sr.ini, and the path stays null when
        // none exists.
        if ((stringFilePath = findResource("/sr_" + localeCode + ".ini")) != null)
        {
            return;
        }

        if (localeCode.length() > 2 &&
                (stringFilePath = findResource("/sr_" + localeCode.substring(0, 2) + ".ini")) != null)
        {
            return;
        }

        if ((stringFilePath = findResource("/sr.ini")) != null)
        {
            return;
        }
    }

    //###############################
    //##    SETTINGS SAVE AND LOAD SECTION
    //###############################

    public final void restoreState(byte[] stateBuffer)
    {
        // Options are applied from the last id down to 0, so when both 0 and 1 are stored as on,
        // applying 0 last turns 1 off and option 0 wins.
        for (int i = stateBuffer.length - 1; i >= 0; --i)
        {
            setStateValue(i, stateBuffer[i]);
        }
    }

    public final void setStateValue(int id, int value)
    {
        // The value is stored as a byte; values above 127 read back negative from getStateValue.
        stateBytes[id] = (byte) value;

        boolean b = value != 0;

        switch (id)
        {
            case 0:
            {
                // Options 0 and 1 exclude each other: switching one on clears the other through a
                // nested call, which passes 0 and therefore does not recurse again.
                musicOffSelected = b;

                if (b && musicEnabled)
                {
                    setStateValue(1, 0);
                }

                if (!b)
                {
                    // Turning either option off stops sound on the canvas, so gameCanvas must be
                    // set before this id is applied.
                    gameCanvas.stopSounds();
                }
            }
                break;

            case 1:
            {
                musicEnabled = b;

                if (b && musicOffSelected)
                {
                    setStateValue(0, 0);
                }

                if (!b)
                {
                    gameCanvas.stopSounds();
                }
            }
                break;

            case 2:
                break;

            case 3:
                break;

            case 4:
            {
                // The option value is passed to the canvas volume unchanged.
                gameCanvas.volume = value;
            }
                break;
        }
    }

    public final int getStateValue(int id)
    {
        return stateBytes[id];
    }

    public static byte defaultStateValue(int id)
    {
        // Defaults are 100 for id 4, 0 for ids 0 and 1, 1 for ids 2 and 3, and 0 for any id of 5
        // or more.
        return (byte) ((id == 4) ? 100 :
                ((id == 0 || id == 1) ? 0 : ((id < 5) ? 1 : 0)));
    }


    public final int isStateOff(int id)
    {
        // Returns 1 when the option is zero and 0 otherwise, so it can be used as an int toggle.
        return (getStateValue(id) == 0) ? 1 : 0;
    }


    /**
     * Returns true for any identifier.
     */
    public boolean hasFeature(int featureIdentifier)
    {
        return true;
    }
    
    /**
     * Returns true for any identifier without doing anything else.
     */
    public boolean payForFeature(int featureIdentifier)
    {
        return true;
    }


    public static final String buildResourceName(int id, String ext)
    {
        // The id becomes upper-case hex, for example id 186 and "png" give "/_BA.png".
        return "/_" + Integer.toHexString(id).toUpperCase() + "." + ext;
    }

    public final void loadState()
    {
        // At first try to load array of archives
        savedRecords = new byte[7][];

        stateRecordName = "RSHS7";
        saveRecordName = "RSAD8";

        byte[] data;
        DataInputStream in;

        // Attempt to read saved records
        {
            try
            {
                // The stored layout is an int slot count followed by an int length and that many
                // bytes per slot, where length 0 leaves the slot null; any read failure keeps the
                // slots read so far.
                if ((in = openRecordStream(saveRecordName)) != null)
                {
                    int records = in.readInt();

                    for (int i = 0; i < records; ++i)
                    {
                        int size;

                        if ((size = in.readInt()) > 0)
                        {
                            byte[] arr = new byte[size];

                            in.readFully(arr, 0, size);

                            savedRecords[i] = arr;
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }
        }

        // Restore the saved two-byte value
        if ((data = getRecord(-2)) != null)
        {
            // Low byte first; only the high byte carries the sign, so -1 comes back as -1.
            GameAssets.languageIndex = (data[0] & 0xFF) | (data[1] << 8);
        }

        // Slot 1 holds the option bytes; when it is empty the defaults from defaultStateValue are
        // used.
        stateBytes = getRecord(-1 /* RECORD ID: STATE BYTES */);

        if (stateBytes == null)
        {
            stateBytes = new byte[5];

            // Fill default values
            {
                for (int i = 0; i < stateBytes.length; ++i)
                {
                    stateBytes[i] = defaultStateValue(i);
                }
            }
        }

        // Puts the array back in slot 1 without writing storage, so it is persisted with the next
        // saveState.
        setRecord(-1, stateBytes, false);

        // Applying the bytes runs the option side effects, so the canvas must exist; the two music
        // options default to 0, which calls stopSounds.
        restoreState(stateBytes);
        syncSoundOptions();
    }

    public final void syncSoundOptions()
    {
        {
            // With sound enabled and neither music option set to 1, option 0 is switched on, so
            // defaults of 0 and 0 become option 0 on; with sound disabled both are forced off.
            if (soundEnabled)
            {
                if (getStateValue(0) != 1 && getStateValue(1) != 1)
                {
                    setStateValue(0, 1);
                }
            }
            else
            {
                setStateValue(0, 0);
                setStateValue(1, 0);
            }
        }
    }


    public final void setRecord(int index, byte[] value, boolean flush)
    {
        // Valid indexes run from -2 to 4; the array is stored by reference, so later changes to it
        // are saved too.
        savedRecords[index + 2] = value;

        if (flush)
        {
            // A flush writes all seven slots at once, not just this one.
            saveState();
        }
    }

    public final byte[] getRecord(int index)
    {
        return savedRecords[index + 2];
    }

    public static byte[] readRecordStore(String label)
    {
        // MIDP record store names are limited to 32 characters, so longer labels are cut to fit.
        if (label.length() > 32)
        {
            label = label.substring(0, 32);
        }

        RecordStore recordStore = null;
        try
        {
            // Passing false means a missing store is not created; the resulting exception makes
            // the method return null.
            recordStore = RecordStore.openRecordStore(label, false);
            RecordEnumeration enm = recordStore.enumerateRecords(null, null, false);
            // Only the first enumerated record is returned, which fits the single record
            // writeRecordStore keeps.
            if (enm.hasNextElement())
            {
                byte[] bytes = enm.nextRecord();
                enm.destroy();
                recordStore.closeRecordStore();
                return bytes;
            }
            enm.destroy();
            recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
            // On failure the store is closed if it was opened, and null is returned.
            try
            {
                if (recordStore != null)
                {
                    recordStore.closeRecordStore();
                }
            }
            catch (RecordStoreException ignore)
            {
            }
        }
        return null;
    }

    public final DataInputStream openRecordStream(String label)
    {
        byte[] data;
        if ((data = readRecordStore(label)) != null)
        {
            return new DataInputStream(new ByteArrayInputStream(data));
        }
        return null;
    }

    public final void writeRecordStore(String label, byte[] data)
    {
        if (label.length() > 32)
        {
            label = label.substring(0, 32);
        }

        RecordStore recordStore = null;
        try
        {
            // Passing true creates the store when it does not yet exist.
            recordStore = RecordStore.openRecordStore(label, true);
            int prev = -1;
            if (recordStore.getNumRecords() > 0)
            {
                RecordEnumeration enm = recordStore.enumerateRecords(null, null, false);

                // The old record id is remembered and deleted only after the new record is added,
                // so a failed add leaves the previous data in place.
                prev = enm.nextRecordId();
                enm.destroy();
            }
            recordStore.addRecord(data, 0, data.length);

            if (prev != -1)
            {
                recordStore.deleteRecord(prev);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
            try
            {
                // If opening failed there is nothing to close.
                if (recordStore == null)
                {
                    return;
                }
                recordStore.closeRecordStore();
            }
            catch (RecordStoreException ignore)
            {
            }
        }
    }

    public final void saveState()
    {
        try
        {
            // Writes an int slot count, then an int length and the bytes for each slot, with
            // length 0 for an empty slot, matching what loadState parses.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dOut;
            (dOut = new DataOutputStream(out)).writeInt(savedRecords.length);

            // Write each record with its length
            {
                for (int i = 0; i < savedRecords.length; ++i)
                {
                    byte[] rec;
                    if ((rec = savedRecords[i]) == null)
                    {
                        dOut.writeInt(0);
                    }
                    else
                    {
                        dOut.writeInt(rec.length);
                        dOut.write(rec);
                    }
                }
            }

            // Any exception while building or writing the data is ignored, so a failed save leaves
            // the previous stored copy.
            writeRecordStore(saveRecordName, out.toByteArray());
        }
        catch (Exception e)
        {
        }
    }


    //###############################
    //##    RESOURCE LOADER SECTION
    //###############################

    /**
     * Loads image by its id
     */
    public static Image loadImage(int id) throws IOException
    {
        byte[] bytes;

        // Bank data or a standalone /_ID.raw file is tried first, then a /_ID.png file; an
        // IOException is thrown when neither yields an image.
        if ((bytes = readResourceBytes(id)) != null)
        {
            return Image.createImage(bytes, 0, bytes.length);
        }
        else
        {
            try
            {
                Image img;

                if ((img = Image.createImage(MainMidlet.buildResourceName(id, "png"))) != null)
                {
                    return img;
                }
            }
            catch (Exception e)
            {
            }
        }
        throw new IOException();
    }

    public static byte[] readResource(String path)
    {
        try
        {
            DataInputStream in = new DataInputStream(resourceClass.getResourceAsStream(path));
            int c;

            // A .raw file starts with an int byte count followed by the data; other files are read
            // one byte at a time until end of stream.
            if (path.endsWith(".raw"))
            {
                byte[] buf = new byte[c = in.readInt()];

                in.readFully(buf);

                in.close();

                return buf;
            }
            else
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();

                while ((c = in.read()) != -1)
                {
                    out.write(c);
                }

                in.close();

                return out.toByteArray();
            }
        }
        catch (Throwable er)
        {
        }

        return null;
    }


    /**
     * Returns a flag of the last opened resource.
     */
    public static int getResourceFlag()
    {
        // Set by openResourceStream and by the in-memory path of readResourceBytes.
        return resourceFlag;
    }

    /**
     * Reads resource bank containing several resources
     * @param bank number of the resource bank
     */
    public static void loadResourceBank(int bank)
    {
        String resMapName;

        if (resourceTable == null)
        {
            // The bank table is read once and kept for the life of the class.
            resourceTable = readResource("/table.raw");
        }

        // Bank 1 is /res.raw and bank n is /res<n>.raw, for example /res3.raw.
        if (bank == 1)
        {
            resMapName = "/res.raw";
        }
        else
        {
            resMapName = "/res" + bank + ".raw";
        }

        // The old bank is dropped and collected before the next one is read, so two banks are not
        // held at once.
        resourceData = null;
        System.gc();
        currentBank = bank;
        // currentBank is updated even if the read fails and resourceData ends up null.
        resourceData = readResource(resMapName);
    }

    /**
     * Frees resources.
     */
    public static void releaseResource()
    {
        resourceData = null;
        System.gc();
    }

    private static void selectBank(int resId)
    {
        int bank = 1;

        // Determine resource bank
        for (int i = 0; resourceTable != null && i < resourceTable.length; i += 2)
        {
            if ((resourceTable[i] & 0xFF) == resId)
            {
                bank = resourceTable[i + 1];
                break;
            }
        }

        // Reloading happens only when the bank changes.
        if (bank != currentBank)
        {
            loadResourceBank(bank);
        }
    }

    /**
     * Opens a resource and returns its input stream
     * positioned at the resource data.
     * @param resId resource number to be read
     */
    public static DataInputStream openResourceStream(int resId)
    {
        DataInputStream din;

        try
        {
            selectBank(resId);

            // Load resource archive
            {
                // If the bank data is absent, for example after releaseResource, the current bank
                // is reloaded, or bank 1 if none was loaded yet.
                if (resourceData == null)
                {
                    int bank = 1;
                    {
                        if (currentBank != 0)
                        {
                            bank = currentBank;
                        }
                    }

                    loadResourceBank(bank);
                }
            }

            // A bank starts with a count byte and 10-byte entries (id, flag, int offset, int
            // size); each offset counts from the end of the entry table.
            din = new DataInputStream(new ByteArrayInputStream(resourceData));

            // read total resource count
            int total = din.read() & 0xFF;
            int offset = 0;
            int size = 0;
            int flag = 0;
            int n = 0;
            int j;

            // Iterate...
            do
            {
                ++n;

                j = din.readByte() & 0xFF;

                if (resId == j)
                {
                    flag = din.readByte() & 0xFF;
                    offset = din.readInt();
                    size = din.readInt();

                    break;
                }
                else
                {
                    // Skips the flag, offset and size of an entry whose id does not match.
                    long skip = 9;

                    for (long skipped = 0L; skipped != skip; skipped += din.skip(skip - skipped));
                }
            }
            while (n < total);

            // Returns null when no entry in the bank has this id.
            if (resId != j)
            {
                return null;
            }

            // Skip to the resource position.
            long skip = (total - n) * 10 + offset;

            // After n entries the remaining (total - n) entries plus the offset are skipped, e.g.
            // total 5, match at n = 2, offset 300 gives 30 + 300 = 330 bytes.
            for (long skipped = 0L; skipped != skip; skipped += din.skip(skip - skipped));

            // Callers read resourceSize bytes from the returned stream, as readResourceBytes does.
            resourceSize = size;
            resourceFlag = flag;
        }
        catch (Exception e)
        {
            return null;
        }

        return din;
    }

    /**
     * Reads array of signed <i>short</i> integers from a resource.
     * @param resID resource number to be read
     */
    public static short[] readShortArray(int resID)
    {
        short[] arr;
        byte[] bytes;
        int b;
        int i;

        if ((bytes = readResourceBytes(resID)) == null)
        {
            return null;
        }

        // Pairs are read big-endian and an odd trailing byte is ignored; bytes 0xFF 0xFE give -2.
        arr = new short[bytes.length >> 1];

        // b starts at the first byte of the last pair and moves back two bytes per element.
        b = (arr.length - 1) << 1;

        for (i = arr.length - 1; i >= 0; --i, b -= 2)
        {
            arr[i] = (short) (((bytes[b] & 0xFF) << 8) |
                    (bytes[b + 1] & 0xFF));
        }

        return arr;
    }

    /**
     * Reads array of signed <i>integers</i> from a resource.
     * @param resID resource number to be read
     */
    public static int[] readIntArray(int resID)
    {
        int[] arr;
        byte[] bytes;
        int b;
        int i;

        if ((bytes = readResourceBytes(resID)) == null)
        {
            return null;
        }

        // Each group of four bytes is read big-endian; up to three trailing bytes are ignored.
        arr = new int[bytes.length >> 2];

        b = (arr.length - 1) << 2;

        for (i = arr.length - 1; i >= 0; --i, b -= 4)
        {
            arr[i] = ((bytes[b] & 0xFF) << 24) |
                    ((bytes[b + 1] & 0xFF) << 16) |
                    ((bytes[b + 2] & 0xFF) << 8) |
                    (bytes[b + 3] & 0xFF);
        }

        return arr;
    }


    /**
     * Reads resource data in a byte array.
     * @param resID resource number to be read
     * @return read resource data
     */
    public static byte[] readResourceBytes(int resID)
    {
        DataInputStream dis;

        try
        {
            // When a bank is loaded, entries are parsed directly from the array; selectBank may
            // first replace that array with another bank.
            if (resourceData != null)
            {
                selectBank(resID);

                int total = resourceData[0] & 0xFF;
                int n = 0;
                int pos = 1;
                int j;
                int flag;
                int offset;
                int size;

                do
                {
                    j = resourceData[pos] & 0xFF;
                    flag = resourceData[pos + 1] & 0xFF;
                    offset = ((resourceData[pos + 2] & 0xFF) << 24) |
                            ((resourceData[pos + 3] & 0xFF) << 16) |
                            ((resourceData[pos + 4] & 0xFF) << 8) |
                            (resourceData[pos + 5] & 0xFF);
                    size = ((resourceData[pos + 6] & 0xFF) << 24) |
                            ((resourceData[pos + 7] & 0xFF) << 16) |
                            ((resourceData[pos + 8] & 0xFF) << 8) |
                            (resourceData[pos + 9] & 0xFF);

                    ++n;
                    pos += 10;
                }
                while (n < total && resID != j);

                if (resID == j)
                {
                    resourceFlag = flag;

                    byte[] result = new byte[size];
                    // pos points past the n-th entry, so adding the remaining entries reaches the
                    // data start; with total 3, a match at n = 1 and offset 0 the copy starts at
                    // 11 + 20 = 31.
                    System.arraycopy(resourceData, pos + ((total - n) * 10 + offset), result, 0, size);

                    return result;
                }
            }
            else if ((dis = openResourceStream(resID)) != null)
            {
                // Without loaded bank data, the stream path reads resourceSize bytes from the
                // position openResourceStream left.
                byte[] result = new byte[resourceSize];
                dis.readFully(result);

                dis.close();

                return result;
            }

            // Reached when the id is not in the loaded bank; a missing /_ID.raw file gives null
            // through readResource.
            return readResource(MainMidlet.buildResourceName(resID, "raw"));
        }
        catch (IOException e)
        {
            return null;
        }
    }


    /**
     * Sets seed for randomizer.
     */
    public static void setSeed(long seed)
    {
        randomSeed = seed;
    }


    /**
     * Returns next pseudo random number
     */
    public static int nextRandom(int m)
    {
        // The seed is updated as seed * 1091289595 + 2542161 with 64-bit wraparound, bits 16 to 31
        // give v in 0..65535, and v * m / 65536 lies in 0..m-1 for positive m, e.g. v = 32768 and
        // m = 10 give 5.
        return (int) (((((randomSeed = ((randomSeed * 1091289595L) +
                2542161L)) & -1) >> 16) & 0xffff) * m / 0x10000L);
    }


    /**
     * Starts the MIDlet.
     */
    public void startApp()
    {
        // On resume the existing canvas restarts its thread and is told it is shown again, without
        // creating a new one.
        if (gameCanvas != null)
        {
            gameCanvas.startThread();
            gameCanvas.showNotify();

            return;
        }

        try
        {
            // If the canvas cannot be created the method returns without setting the display.
            gameCanvas = createGameCanvas();
        }
        catch (Exception e)
        {
            return;
        }

        display = Display.getDisplay(this);
        display.setCurrent(gameCanvas);
        // The canvas state is set before its thread starts.
        gameCanvas.setState(0);
        gameCanvas.startThread();
    }

    /**
     * Pauses this MIDlet.
     */
    public void pauseApp()
    {
        if (gameCanvas != null)
        {
            // The canvas is hidden and its main loop stopped before the platform is told the
            // MIDlet is paused.
            gameCanvas.hideNotify();
            GameAssets.stopMainLoop();
        }

        notifyPaused();
    }

    /**
     * Destroys this MIDlet and saves the records.
     */
    public void destroyApp(boolean forced)
    {
        gameCanvas.hideNotify();

        // Players are released before the language index and slots are saved.
        gameCanvas.releaseAllPlayers();

        // The language index is stored low byte first in slot 0, matching how loadState rebuilds
        // it, and then all slots are written.
        try
        {
            // Store the two-byte value
            setRecord(-2,
                    new byte[]
                    {
                        (byte) (GameAssets.languageIndex & 0xFF),
                        (byte) ((GameAssets.languageIndex >> 8) & 0xFF)
                    },
                    false);

            saveState();

            gameCanvas.shutdown();
        }
        catch (Exception e)
        {
        }

        // Clearing the canvas makes a later startApp build a new one.
        gameCanvas = null;
        notifyDestroyed();
    }

    public static void initTables()
    {
        // Room for 32 sprite sheets; loadSpriteSheet returns -1 once all are used.
        spriteOffsets = new int[32][];
        spriteImages = new Image[32][];

        // loadTextEntry reads descriptors from this table at a base index: type, image or font id,
        // palette id, flags, then fields 6 to 9.
        fontDescriptors = readIntArray(186);
        // Three text entry slots, filled in order by loadTextEntry.
        fontDescriptorIds = new int[3];
        charWidths = new int[3][];
        fontHeights = new int[3];

        fontGlyphs = new String[3];
        // Up to eight system fonts and eight custom font names.
        fonts = new Font[8];
        fontNames = new String[8];

        fontCount = 0;
        fontNameCount = 0;
    }


    public static int loadSpriteSheet(int resId,
                                      int paletteId,
                                      int imgCountPerFrm,
                                      int flags)
    {
        int imgIndex = 0;
        int[] offsets;
        Image[] imgs;
        byte[] palette = null;

        // With bit 65536 clear each frame yields one image.
        if ((flags & 65536) == 0)
        {
            imgCountPerFrm = 1;
        }

        if (resId < 0)
        {
            return -1;
        }

        if (paletteId >= 0)
        {
            // A palette resource holds one byte giving the colour count minus one, then three
            // bytes per colour, so a first byte of 15 means 16 colours and 48 bytes.
            DataInputStream dis = new DataInputStream(openResourceStream(paletteId));

            try
            {
                int colCount = dis.read() + 1;

                palette = new byte[colCount * 3];

                dis.read(palette, 0, palette.length);
            }
            catch (Exception e)
            {
            }

            try
            {
                dis.close();
            }
            catch (Exception e)
            {
            }
        }

        DataInputStream dis = new DataInputStream(openResourceStream(resId));

        byte[] buffer = null;

        try
        {
            // The sheet header is 13 bytes: 2-byte flags, width and height, 1-byte type, one
            // skipped byte, a frame count byte and four skipped bytes.
            int rawflags = dis.read() << 8 | dis.read();
            int sheetWidth = dis.read() << 8 | dis.read();
            int sheetHeight = dis.read() << 8 | dis.read();
            int imageType = dis.read();

            dis.read();

            int frameCount = dis.read();

            dis.read();
            dis.read();
            dis.read();
            dis.read();

            // The image and offset arrays are sized for frameCount * imgCountPerFrm images, with
            // two offsets per image.
            imgs = new Image[frameCount * imgCountPerFrm];
            offsets = new int[imgs.length << 1];

            // One index buffer the size of the whole sheet is reused for each frame.
            byte[] resultBuffer = new byte[sheetWidth * sheetHeight];

            int i;

            for (i = 0; i < frameCount; ++i)
            {
                // The high nibble of the type picks the frame encoding; other values read nothing
                // for the frame.
                switch (imageType & 240)
                {
                    case 16: /* run-length encoded indexed image */
                    {
                        // Each frame has x and y offsets, then width and height given as amounts
                        // subtracted from the sheet size, e.g. sheet width 64 and byte 48 give 16.
                        int offsetX = dis.read();
                        int offsetY = dis.read();
                        int x = sheetWidth;
                        {
                            x -= dis.read();
                        }

                        int y = sheetHeight;
                        {
                            y -= dis.read();
                        }

                        int storedFrame = dis.read();
                        dis.read();
                        int dataLen = dis.read() << 8 | dis.read();

                        // The compressed buffer only grows and is reused for later frames.
                        if (buffer == null || buffer.length < dataLen)
                        {
                            buffer = new byte[dataLen];
                        }

                        dis.read(buffer, 0, dataLen);

                        // Buffer layout: 2-byte length, operation codes, run counts, then data bytes
                        for (int j = 2 + ((buffer[0] & 0xFF) << 8 | (buffer[1] & 0xFF)),
                                         k = 2,
                                         l = 0,
                                         n1 = j + ((buffer[0] & 0xFF) << 8 | (buffer[1] & 0xFF));;)
                        {
                            // The first two bytes give a length L; op codes start at 2, run counts
                            // at 2 + L and data bytes at 2 + 2L, e.g. L = 3 puts ops at 2 to 4,
                            // counts at 5 to 7 and data from 8.
                            int op = buffer[k++] & 0xFF;
                            int count;

                            // A zero run count ends the frame; frames that are not the selected
                            // one (storedFrame != i) are decoded but not stored, although
                            // their offsets are still recorded.
                            if ((count = buffer[j++] & 0xFF) <= 0)
                            {
                                // With more than one image per frame the loop ends here without
                                // recording an offset or an image.
                                if (imgCountPerFrm > 1)
                                {
                                    break;
                                }

                                if ((rawflags & 4096) != 0)
                                {
                                    // With flag bit 4096 set the whole load returns -1 at the
                                    // first completed frame, storing nothing.
                                    return -1;
                                }

                                offsets[imgIndex << 1] = offsetX;
                                offsets[(imgIndex << 1) + 1] = offsetY;

                                if (storedFrame == i)
                                {
                                    // The frame is built from x * y palette indices, the palette,
                                    // alphaValue and the sheet flags.
                                    imgs[imgIndex] = GameAssets.encodePng(x, y, 8, resultBuffer, x * y, palette, alphaValue, rawflags);
                                }

                                ++imgIndex;
                                break;
                            }

                            switch (op)
                            {
                                case 0:
                                {
                                    // Op 0 copies count literal bytes from the data section.
                                    for (int m = 0; m < count; ++m)
                                    {
                                        resultBuffer[l++] = (byte) (buffer[n1++] & 0xFF);
                                    }
                                }
                                break;

                                case 1:
                                {
                                    // Op 1 repeats one data byte count times, so count 4 with data
                                    // 5 writes four pixels of index 5.
                                    byte val = (byte) (buffer[n1++] & 0xFF);

                                    for (int m = 0; m < count; ++m)
                                    {
                                        resultBuffer[l++] = val;
                                    }
                                }
                                break;

                                default:
                                {
                                }
                                // Any other op consumes its count but writes nothing.
                                break;
                            }
                        }
                    }
                    break;

                    case 32: /* encoded image */
                    {
                        // An int length precedes bytes that Image.createImage decodes; these
                        // images get zero offsets.
                        int i1 = dis.readInt();
                        offsets[imgIndex << 1] = 0;
                        offsets[(imgIndex << 1) + 1] = 0;
                        if (buffer == null || buffer.length < i1)
                        {
                            buffer = new byte[i1];
                        }
                        dis.read(buffer, 0, i1);
                        imgs[imgIndex] = Image.createImage(buffer, 0, i1);
                        ++imgIndex;
                    }
                    break;

                    default:
                        break;
                }
            }
        }
        catch (Exception ioe)
        {
            return -1;
        }

        try
        {
            dis.close();
        }
        catch (Exception e)
        {
        }

        int slot = -1;

        // The first free slot of 32 is used; when all are taken slot stays -1 and is returned.
        for (int i = 0; i < spriteImages.length; ++i)
        {
            if (spriteImages[i] == null)
            {
                slot = i;
                break;
            }
        }

        if (slot == -1)
        {
            return -1;
        }

        spriteImages[slot] = imgs;
        spriteOffsets[slot] = offsets;
        return slot;
    }

    /**
     * Loads a text entry with its sprite sheet or font.
     * @return slot of the loaded entry or -1
     */
    public final static int loadTextEntry(int resourceId)
    {
        DataInputStream cacheStream;
        // The entry stream is opened before a free slot is checked.
        cacheStream = openResourceStream(resourceId);

        int i;

        // The first of three slots whose glyph string is null is used.
        for (i = 0; i < 3; ++i)
        {
            if (fontGlyphs[i] == null)
            {
                break;
            }
        }

        if (i >= 3)
        {
            return -1;
        }

        try
        {
            // Read descriptor index
            int descriptorIndex = cacheStream.readInt();
            int acreqFlags = 0;

            if (descriptorIndex >= 0)
            {
                int flags;
                // Descriptor fields read here are the image or font id at +1, the palette at +2
                // and the flags at +3.
                int imageOrFontId = fontDescriptors[descriptorIndex + 1];
                // Bits 16 to 23 take the counter at +9, which is incremented on each call; with +3
                // = 256 and +9 = 2 the result is 131328 and the counter becomes 3.
                acreqFlags =
                        (flags = (fontDescriptors[descriptorIndex + 3] | (0 << 4) |
                                (0 << 8))) | ((fontDescriptors[descriptorIndex + 9]++ & 0xFF) << 16);

                // Bit 1 of field +3 is set after loading, so a descriptor's sprite sheet or font
                // is created only on its first use.
                if ((acreqFlags & 1) == 0)
                {
                    switch (fontDescriptors[descriptorIndex])
                    {
                        case 655872: /* IMAGE REF */
                        {
                            // The resulting sprite slot, -1 on failure, is stored in fields +7 and
                            // +8.
                            int viewRef = loadSpriteSheet(imageOrFontId,
                                    fontDescriptors[descriptorIndex + 2],
                                    fontDescriptors[descriptorIndex + 6],
                                    flags);

                            fontDescriptors[descriptorIndex + 3] |= 1;
                            fontDescriptors[descriptorIndex + 7] = viewRef;
                            fontDescriptors[descriptorIndex + 8] = viewRef;
                        }
                        break;

                        case 655873: /* FONT REF */
                        {
                            Font f;

                            // A custom image font loads a one-image-per-frame sprite sheet and
                            // takes its name from resource id - 1, recording the name's index in
                            // field +6.
                            if ((flags & 256) != 0) /* if custom font image */
                            {
                                int imageNamesRef = loadSpriteSheet(imageOrFontId, fontDescriptors[descriptorIndex + 2], 1, flags);

                                fontDescriptors[descriptorIndex + 8] = imageNamesRef;
                                fontDescriptors[descriptorIndex + 3] |= 1;
                                {
                                    DataInputStream dis = openResourceStream(imageOrFontId - 1);

                                    try
                                    {
                                        fontNames[fontNameCount] = dis.readUTF();
                                        fontDescriptors[descriptorIndex + 6] = fontNameCount++;

                                        dis.close();
                                    }
                                    catch (Exception ioEx)
                                    {
                                    }
                                }
                            }
                            else
                            {
                                // The masks pick the face, style and size bits of the id for
                                // Font.getFont.
                                f = Font.getFont(imageOrFontId & 96, imageOrFontId & 7, imageOrFontId & 24);

                                // Field +1 is replaced by the index into fonts, so the original id
                                // is no longer kept there.
                                fontDescriptors[descriptorIndex + 1] = fontCount;
                                fonts[fontCount++] = f;
                                fontDescriptors[descriptorIndex + 3] |= 1;
                            }
                        }
                        break;

                        default:
                        {
                        }
                        break;
                    }

                    System.gc();
                }
            }

            fontDescriptorIds[i] = descriptorIndex;

            // After the descriptor index the entry holds a UTF glyph string, a minimum space
            // width, a height and two signed bytes.
            String strBuf = cacheStream.readUTF();
            fontGlyphs[i] = strBuf;

            // Glyph images come from the sprite slot in field +7 and are used only when the fixed
            // width is negative.
            Image[] descriptorImages = spriteImages[fontDescriptors[descriptorIndex + 7]];
            charWidths[i] = new int[strBuf.length() + 1];
            charWidths[i][0] = cacheStream.readByte() & 0xFF;
            fontHeights[i] = cacheStream.readByte() & 0xFF;

            byte diffusionRadius = cacheStream.readByte(); /* added to every character width */
            byte thinBreakValue = cacheStream.readByte(); /* fixed character width, or negative for image widths */

            for (int m = 0; m < strBuf.length(); ++m)
            {
                // A fixed width of 6 with 1 added gives 7 for each glyph; with -1, a glyph image 5
                // wide gives 6.
                charWidths[i][m + 1] = ((thinBreakValue > -1) ? thinBreakValue : descriptorImages[m].getWidth()) + diffusionRadius;

                if (strBuf.charAt(m) == ' ')
                {
                    // Spaces are widened to at least the minimum width read into element 0.
                    charWidths[i][m + 1] = Math.max(charWidths[i][m + 1], charWidths[i][0]);
                }
            }
        }
        catch (Exception e)
        {
            return -1;
        }

        // Returns the text entry slot used, 0 to 2.
        return i;
    }
}
