package com.pelvono.wivi;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RecordFileExtractor {

    FileInputStream input = null;

    private String readName(int length)
    {
        byte[] tmp = new byte[32];
        byte[] data = new byte[30*length];
        int count = 0;
        try {
            while(count < length)
            {
                input.read(tmp, 0, 32);
                byte[] newData = new byte[30];
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(tmp));
                try {
                    dataInputStream.readShort();
                    System.arraycopy(tmp, 2, newData, 0, 30);
                    dataInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                System.arraycopy(newData, 0, data, count*30, 30);
                count++;
            }
            String name = new String(data).replaceAll("\u0000", "");
            return name;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private byte[] readPayload(int length)
    {
        byte[] tmp = new byte[32];
        byte result[] = new byte[30*length];
        int count = 0;
        try {
            while(count < length)
            {
                input.read(tmp, 0, 32);
                byte[] newData = new byte[30];
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(tmp));
                try {
                    dataInputStream.readShort();
                    System.arraycopy(tmp, 2, newData, 0, 30);
                    dataInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                System.arraycopy(newData, 0, result, count*30, 30);
                count++;
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        final String base = directory.getCanonicalPath();
        final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    public File extractRecord(File source, String extension, File destination) {
        File result = null;

        byte[] tmp = new byte[32];

        if (source.exists()) {
            try {
                input = new FileInputStream(source);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (input == null)
            return result;

        try {
            while (input.available() > 32 ) { // 32 bytes or fewer left, we've reached the end of the file
                input.read(tmp, 0, 32);
                ByteBuffer bb = ByteBuffer.wrap(tmp);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                short type = bb.getShort();

                long length = 32;
                long size = 0;
                int lines = 0;

                if (type == 0x455)
                {
                    short word0 = bb.getShort(2);
                    short word1 = bb.getShort(4);
                    short word2 = bb.getShort(6);
                    short word3 = bb.getShort(8);
                    size = (word3 & 0xffff) | ((long)(word0 & 0xffff) << 48 | (long)(word1 & 0xffff) << 32 | (long)(word2 & 0xffff) << 16);
                    long dataLength = 32 * (long)Math.ceil(size / 30.0);
                    lines = (int)Math.ceil((bb.getShort(10) * 2)/30.0);
                    length = dataLength + 32*lines;
                }

                if (type == 0x455)
                {
                    String name = readName(lines);
                    if(name.endsWith(extension)) {
                        byte[] payload = readPayload((int)Math.ceil((double)(length - 32*lines)/32.0));
                        destination.mkdirs();
                        final File target = new File(destination.getPath() + File.separator + name);
                        if (!isInsideDirectory(destination, target)) {
                            continue;
                        }
                        result = target;
                        FileOutputStream outputFile = new FileOutputStream(result, false);
                        outputFile.write(payload, 0, (int)size);
                        outputFile.close();
                        return result;
                    } else {
                        input.skip(length - 32*lines - 32);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
