/*
 * Provides file helpers: text and line reading, comma-list parsing, zip extraction, directory
 * clearing, and a reflection-based settings format. saveSettingsFrom writes name=value lines from
 * fields ending in "Sav". loadSettingsInto matches each name to a declared field and parses the
 * value by the field's type, so the two must agree on formats. loadRegions combines
 * loadAudioTracks, listNamesWithSuffix and region parsing to group regions by surface type. Many
 * methods signal failure through a false, empty or null result after printing the stack trace,
 * instead of throwing.
 */
package com.mimelio.dxbat;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DataFiles {

    /**
     * filePath must have a parent directory: a bare name gives a null parent, and the exists call
     * then throws before the try.
     */
    static boolean writeText(String filePath, String contents, boolean append) {
        File outputFile = new File(filePath);
        File parent = outputFile.getParentFile();
        if (!parent.exists()) parent.mkdirs();
        try (FileWriter writer = new FileWriter(outputFile, append)) {
            writer.write(contents);
            writer.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each comma-separated token has its spaces removed and is read with Integer.decode, so
     * decimal, 0x hex and leading-zero octal all work. The & 0xFF keeps the low byte; for example,
     * "255, 0x10" gives the signed bytes -1 and 16.
     */
    static byte[] parseBytes(String input) {
        String[] parts = input.split(",");
        byte[] result = new byte[parts.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) (Integer.decode(parts[i].replace(" ", "")) & 0xFF);
        }
        return result;
    }

    /**
     * Empty tokens stay 0, so "1,,2" gives 1, 0, 2, but split drops trailing empty tokens.
     * Float.parseFloat trims spaces, so the "1.000, 2.000" form written by formatFloatsWith reads
     * back.
     */
    static float[] parseFloats(String input) {
        String[] parts = input.split(",");
        float[] result = new float[parts.length];
        for (int i = 0; i < result.length; i++) {
            if (!parts[i].isEmpty()) {
                result[i] = Float.parseFloat(parts[i]);
            }
        }
        return result;
    }

    /**
     * Rows split on ';' to match the "; " separator saveSettingsFrom writes; parseFloat absorbs
     * the leading space.
     */
    static float[][] parseFloatMatrix(String input) {
        String[] rows = input.split(";");
        float[][] result = new float[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            result[i] = parseFloats(rows[i]);
        }
        return result;
    }

    /**
     * Integer.parseInt does not trim, so tokens must have no spaces. joinIntsFrom with an empty
     * delimiter, as saveSettingsFrom uses it, writes "1,2,3", which reads back here.
     */
    static int[] parseInts(String input) {
        String[] parts = input.split(",");
        int[] result = new int[parts.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt(parts[i]);
        }
        return result;
    }

    /**
     * An existing destination is cleared first. An IOException in one entry is logged inside
     * extractEntry and does not stop the others, so true means the archive was opened and walked.
     */
    static boolean unzipAll(String zipFilePath, String destinationDir) {
        File zipFile = new File(zipFilePath);
        if (!zipFile.exists()) return false;
        try {
            File destFolder = new File(destinationDir);
            if (destFolder.exists()) {
                clearDirectory(destFolder);
            } else {
                destFolder.mkdirs();
            }
            ZipFile zip = new ZipFile(zipFile, ZipFile.OPEN_READ);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                extractEntry(zip, entries.nextElement(), destFolder);
            }
            zip.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Directory entries are skipped and no parent folders are created, so a nested entry is
     * written only if its folder already exists. The canonical-path prefix test rejects names,
     * such as ones containing "../", that resolve outside destFolder.
     */
    private static void extractEntry(ZipFile zip, ZipEntry entry, File destFolder) {
        String entryName = entry.getName();
        File outFile = new File(destFolder, entryName);
        try {
            if (entry.isDirectory()) return;
            String destPath = destFolder.getCanonicalPath() + File.separator;
            if (!outFile.getCanonicalPath().startsWith(destPath)) {
                throw new IOException("Entry is outside of the target dir: " + entryName);
            }
            byte[] buffer = new byte[2048];
            try (BufferedInputStream inputStream = new BufferedInputStream(zip.getInputStream(entry));
                 BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outFile), 2048)) {
                int read;
                while ((read = inputStream.read(buffer, 0, 2048)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                outputStream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any earlier copy of the file is deleted first. True means a non-empty name was looked up,
     * even if the archive has no such entry. False covers a null or empty name and errors opening
     * the zip.
     */
    static boolean extractNamedEntry(String zipFilePath, String destinationDir, String entryName) {
        try {
            File zipFile = new File(zipFilePath);
            File outFile = new File(destinationDir, entryName);
            File destFolder = new File(destinationDir);
            if (outFile.exists()) {
                outFile.delete();
            } else {
                if (!destFolder.exists()) destFolder.mkdir();
            }
            ZipFile zip = new ZipFile(zipFile, ZipFile.OPEN_READ);
            if (entryName != null && !entryName.isEmpty()) {
                ZipEntry entry = zip.getEntry(entryName);
                if (entry != null) {
                    extractEntry(zip, entry, destFolder);
                }
                zip.close();
                return true;
            }
            zip.close();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    static void ensureDirectory(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Deletes only the direct children. File.delete returns false without throwing on a non-empty
     * subdirectory, so such a subdirectory stays. If the folder is not a directory, listFiles
     * returns null and the resulting exception gives false.
     */
    private static boolean clearDirectory(File folder) {
        try {
            for (File file : folder.listFiles()) {
                file.delete();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static boolean clearDirectoryAt(String dirPath) {
        File folder = new File(dirPath);
        if (folder.exists()) {
            return clearDirectory(folder);
        }
        return false;
    }

    /**
     * The loop stops when read returns 0 or -1; IO errors reach the caller.
     */
    static void copyRawResource(Context context, int resourceId, String targetPath) throws IOException {
        File targetFile = new File(targetPath);
        File parentDir = targetFile.getParentFile();
        if (!parentDir.exists()) parentDir.mkdirs();
        byte[] buffer = new byte[1024];
        int bytesRead;
        try (InputStream input = context.getResources().openRawResource(resourceId);
             FileOutputStream output = new FileOutputStream(targetPath)) {
            while ((bytesRead = input.read(buffer)) > 0) {
                output.write(buffer, 0, bytesRead);
            }
        }
    }

    /**
     * Returns true once clearing succeeds, whatever the result of deleting the folder itself.
     */
    static boolean removeDirectory(String folderPath) {
        if (clearDirectoryAt(folderPath)) {
            File folder = new File(folderPath);
            folder.delete();
            return true;
        }
        return false;
    }

    static boolean deleteFile(String filePath) {
        return new File(filePath).delete();
    }

    static boolean fileExists(String filePath) {
        return new File(filePath).exists();
    }

    static String formatFloats(float[] values) {
        return formatFloatsWith(values, "%.2f");
    }

    /**
     * Locale.US keeps '.' as the decimal mark. The trailing ", " is cut, so {1, 2.5} gives "1.00,
     * 2.50", and null or empty input gives "".
     */
    static String formatFloatsWith(float[] values, String format) {
        String result = "";
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                result += String.format(Locale.US, format, values[i]) + ", ";
            }
            if (result.length() > 0) {
                result = result.substring(0, result.length() - 2);
            }
        }
        return result;
    }

    /**
     * replace strips every occurrence of the suffix from a name, not only the ending. A missing
     * directory makes listFiles return null, giving an empty list.
     */
    static List<String> listNamesWithSuffix(String directoryPath, final String suffix) {
        List<String> results = new ArrayList<>();
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(suffix);
            }
        };
        File dir = new File(directoryPath);
        File[] files = dir.listFiles(filter);
        if (files != null) {
            String[] names = new String[files.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = files[i].getName().replace(suffix, "");
            }
            Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
            results.clear();
            for (String name : names) {
                results.add(name);
            }
        }
        return results;
    }

    static String currentTimeTag() {
        return timeTagOfLength(5);
    }

    /**
     * Takes the last length digits of the millisecond clock, so five digits repeat every 100
     * seconds.
     */
    static String timeTagOfLength(int length) {
        String time = Long.toString(System.currentTimeMillis());
        return time.substring(time.length() - length);
    }

    static String joinInts(int[] values) {
        return joinIntsFrom(values, 0, " ");
    }

    /**
     * Each value is followed by "," and the delimiter, and the last pair is trimmed. For example,
     * {1, 2} with " " gives "1, 2".
     */
    static String joinIntsFrom(int[] values, int startIndex, String delimiter) {
        String result = "";
        if (values != null) {
            for (int i = startIndex; i < values.length; i++) {
                result += Integer.toString(values[i]) + "," + delimiter;
            }
            if (result.length() > 0) {
                result = result.substring(0, result.length() - delimiter.length() - 1);
            }
        }
        return result;
    }

    /**
     * Returns null for a missing file. An IOException midway returns the lines parsed so far.
     */
    static ArrayList<byte[]> readByteLines(String filePath) {
        if (!fileExists(filePath)) {
            return null;
        } else {
            ArrayList<byte[]> results = new ArrayList<>();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(filePath));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    results.add(parseBytes(line));
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            return results;
        }
    }

    /**
     * audioIndex.txt is read only when audioKey.txt is missing or empty. directoryPath must end
     * with a separator, because names are appended to it directly.
     */
    private static ArrayList<BreathEvent> loadAudioTracks(String directoryPath) {
        ArrayList<BreathEvent> results = new ArrayList<>();
        String[] lines = readLines(directoryPath + "audioKey.txt");
        if (lines.length == 0) lines = readLines(directoryPath + "audioIndex.txt");
        for (int i = 0; i < lines.length; i++) {
            BreathEvent audio = BreathEvent.parse(lines[i], directoryPath, results.size());
            if (audio != null) results.add(audio);
        }
        return results;
    }

    /**
     * The name has its spaces stripped and the value has its line breaks stripped. Lines without
     * '=', or starting with it, are ignored. Only fields declared on the target's own class are
     * found. The value is not trimmed, so "a= 5" fails for int and boolean fields. Booleans are
     * true only for 1. An unknown name, unsupported type or parse error is logged and leaves that
     * field unchanged.
     */
    static Object loadSettingsInto(Object target, String filePath) {
        String[] lines = readLines(filePath);
        if (lines.length == 0) return target;
        Class<Float> FLOAT_TYPE = float.class;
        Class<Integer> INT_TYPE = int.class;
        Class<Boolean> BOOL_TYPE = boolean.class;
        Class<float[][]> FLOAT2D_TYPE = float[][].class;
        Class<float[]> FLOAT1D_TYPE = float[].class;
        Class<int[]> INT1D_TYPE = int[].class;
        for (int i = 0; i < lines.length; i++) {
            int separatorIndex = lines[i].indexOf("=");
            if (separatorIndex > 0) {
                String name = lines[i].substring(0, separatorIndex).replace(" ", "");
                String valueText = lines[i].substring(separatorIndex + 1).replace("\n", "").replace("\r", "");
                Object value = valueText;
                try {
                    Field field = target.getClass().getDeclaredField(name);
                    field.setAccessible(true);
                    Class<?> fieldType = field.getType();
                    if (fieldType.isAssignableFrom(INT_TYPE)) {
                        value = Integer.parseInt(valueText);
                    } else if (fieldType.isAssignableFrom(String.class)) {
                        // value remains text
                    } else if (fieldType.isAssignableFrom(BOOL_TYPE)) {
                        value = Integer.parseInt(valueText) == 1;
                    } else if (fieldType.isAssignableFrom(FLOAT_TYPE)) {
                        value = Float.parseFloat(valueText);
                    } else if (fieldType.isAssignableFrom(FLOAT1D_TYPE)) {
                        value = parseFloats(valueText);
                    } else if (fieldType.isAssignableFrom(FLOAT2D_TYPE)) {
                        value = parseFloatMatrix(valueText);
                    } else if (fieldType.isAssignableFrom(INT1D_TYPE)) {
                        value = parseInts(valueText);
                    } else {
                        value = null;
                    }
                    if (value != null) {
                        field.set(target, value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return target;
    }

    /**
     * There is one slot per AuscultationSite value, indexed by surfaceType ordinal, and slots
     * without regions stay null. Any exception makes the whole result null.
     */
    static ArrayList<SoundRegion>[] loadRegions(String directoryPath) {
        ArrayList<SoundRegion>[] regions;
        try {
            regions = new ArrayList[AuscultationSite.count()];
            ArrayList<BreathEvent> audios = loadAudioTracks(directoryPath);
            for (String name : listNamesWithSuffix(directoryPath, ".rgn")) {
                SoundRegion region = SoundRegion.parse(directoryPath + name + ".rgn", name, audios);
                if (region != null) {
                    if (regions[region.surfaceType.ordinal()] == null) {
                        regions[region.surfaceType.ordinal()] = new ArrayList<>();
                    }
                    regions[region.surfaceType.ordinal()].add(region);
                }
            }
        } catch (Exception e) {
            regions = null;
        }
        return regions;
    }

    static boolean moveFile(String sourcePath, String targetPath) {
        return renameFile(sourcePath, targetPath);
    }

    static String readRawResource(Context context, int resourceId) {
        InputStream input = context.getResources().openRawResource(resourceId);
        return readAll(new InputStreamReader(input));
    }

    /**
     * Lines are rejoined with "\n", which drops "\r" and the final break, so "a\r\nb\r\n" becomes
     * "a\nb". A read error returns "".
     */
    private static String readAll(Reader source) {
        String result = "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(source);
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append("\n");
            }
            if (stringBuilder.length() > 0) {
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }
            result = stringBuilder.toString();
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    static String readFileText(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            try {
                FileReader reader = new FileReader(file);
                return readAll(reader);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * A missing or empty file gives an empty array, which loadSettingsInto and loadAudioTracks
     * test for.
     */
    static String[] readLines(String filePath) {
        String content = readFileText(filePath);
        if (!content.isEmpty()) {
            return content.split("\n");
        }
        return new String[0];
    }

    static boolean renameFile(String sourcePath, String targetPath) {
        File source = new File(sourcePath);
        File target = new File(targetPath);
        if (source.exists()) {
            return source.renameTo(target);
        }
        return false;
    }

    /**
     * Writes one "\r\n"-ended line per field ending in "Sav", in formats loadSettingsInto reads
     * back. Floats use three decimals in Locale.US, and 2-D rows are joined by "; ". Unhandled
     * types still get their name and an empty value. setAccessible is not called, so an
     * inaccessible field aborts with false and no file.
     */
    static boolean saveSettingsFrom(Object source, String filePath) {
        String text = "";
        Class<Float> FLOAT_TYPE = float.class;
        Class<Integer> INT_TYPE = int.class;
        Class<Boolean> BOOL_TYPE = boolean.class;
        Class<float[][]> FLOAT2D_TYPE = float[][].class;
        Class<float[]> FLOAT1D_TYPE = float[].class;
        Field[] fields = source.getClass().getDeclaredFields();
        try {
            for (Field field : fields) {
                if (field.getName().endsWith("Sav")) {
                    Class<?> fieldType = field.getType();
                    text += field.getName() + "=";
                    if (fieldType.isAssignableFrom(INT_TYPE)) {
                        text += Integer.toString(field.getInt(source));
                    } else if (fieldType.isAssignableFrom(String.class)) {
                        text += (String) field.get(source);
                    } else if (fieldType.isAssignableFrom(BOOL_TYPE)) {
                        text += Integer.toString(field.getBoolean(source) ? 1 : 0);
                    } else if (fieldType.isAssignableFrom(FLOAT_TYPE)) {
                        text += String.format(Locale.US, "%.3f", field.getFloat(source));
                    } else if (fieldType.isAssignableFrom(FLOAT1D_TYPE)) {
                        text += formatFloatsWith((float[]) field.get(source), "%.3f");
                    } else if (fieldType.isAssignableFrom(int[].class)) {
                        text += joinIntsFrom((int[]) field.get(source), 0, "");
                    } else if (fieldType.isAssignableFrom(FLOAT2D_TYPE)) {
                        float[][] values = (float[][]) field.get(source);
                        for (int i = 0; i < values.length; i++) {
                            if (i > 0) text += "; ";
                            text += formatFloatsWith(values[i], "%.3f");
                        }
                    }
                    text += "\r\n";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return overwriteText(filePath, text);
    }

    static boolean overwriteText(String filePath, String contents) {
        return writeText(filePath, contents, false);
    }
}
