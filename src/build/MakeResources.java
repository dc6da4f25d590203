/*
 * Turns a UTF-8 text file and a fixed table of image sizes into the binary files the MIDlet loads.
 * main encodes each text line and each generated PNG as one entry. write packs each list behind a
 * one-byte header and a table of 16-bit offsets. Two more PNGs are written as plain files beside
 * t.dat and p. The first argument is the text file and the second is the output folder.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Build step (run by Maven as a single-file Java program): writes the MIDlet's resources into the
 * folder given. t.dat holds the texts of texts.txt, one index a line ("\n" for a line break), as
 * Common.loadText reads them; p holds the images Common.loadImage reads. The art is missing, so
 * every image, cmcc.png and bs.png included, is a blank placeholder: a flat colour block of the
 * size the code cuts it at.
 */
public class MakeResources {
    /** Index in p: width, height, colour. Index 0 is never read. */
    static final int[][] IMAGES = {
        {1, 1, 0x000000},
        {16, 16, 0x606060},   // 1 deathImage, under a fallen unit
        {96, 12, 0xFFD040},   // 2 emote icon strip, eight 12x12 icons
        {64, 24, 0x40C0C0},   // 3 smallSprites, four 16x24 frames for ids under 100
        {160, 60, 0x8040A0},  // 4 title image
        {192, 24, 0xE04040},  // 5-10 figure sheets: 12 frames of 16x24
        {192, 24, 0xE08040},
        {192, 24, 0xC0C040},
        {192, 24, 0x40C040},
        {192, 24, 0x4080E0},
        {192, 24, 0xA060E0},
        {64, 16, 0xFFFFFF},   // 11-15 equipment sheets, read at offsets up to 48
        {64, 16, 0xC0C0C0},
        {64, 16, 0xFFA0A0},
        {64, 16, 0xA0FFA0},
        {64, 16, 0xA0A0FF},
    };

    public static void main(String[] args) throws Exception {
        // mkdirs also creates missing parent folders. Its result is ignored, so a folder that
        // already exists is fine.
        File out = new File(args[1]);
        out.mkdirs();
        List<byte[]> texts = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The two-character sequence backslash-n in the source becomes a real line break.
            // writeUTF adds a 2-byte length before the text, so a line must encode to at most
            // 65535 bytes, or writeUTF throws.
            new DataOutputStream(bytes).writeUTF(line.replace("\\n", "\n"));
            texts.add(bytes.toByteArray());
        }
        write(new File(out, "t.dat"), texts);
        List<byte[]> images = new ArrayList<>();
        for (int[] image : IMAGES) {
            byte[] png = png(image[0], image[1], image[2]);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            // Each image entry carries its own 2-byte length before the PNG bytes, so the entry's
            // table offset points at that length.
            data.writeShort(png.length);
            data.write(png);
            images.add(bytes.toByteArray());
        }
        write(new File(out, "p"), images);
        // These two images are written as standalone PNG files, not as entries of p.
        Files.write(new File(out, "cmcc.png").toPath(), png(120, 60, 0x2060C0));
        Files.write(new File(out, "bs.png").toPath(), png(8, 8, 0xFF2020));
    }

    /** One header byte, a 2-byte offset an entry counting from just past its own table entry, then the entries. */
    static void write(File file, List<byte[]> entries) throws Exception {
        DataOutputStream data = new DataOutputStream(new FileOutputStream(file));
        // The header byte is always 0.
        data.writeByte(0);
        int offset = 0;
        for (int i = 0; i < entries.size(); i++) {
            // Each offset counts from the end of its own 2-byte table slot: it skips the later
            // slots, 2 bytes each, and then the earlier entries. With entries of 5 and 7 bytes,
            // entry 0 gets 0 + 2 = 2 and entry 1 gets 5 + 0 = 5, and both land on their entry's
            // first byte. writeShort keeps only the low 16 bits, so offsets must stay under 65536.
            data.writeShort(offset + 2 * (entries.size() - i - 1));
            offset += entries.get(i).length;
        }
        for (byte[] entry : entries) data.write(entry);
        data.close();
    }

    static byte[] png(int width, int height, int rgb) throws Exception {
        // TYPE_INT_RGB has no alpha channel, and Color(int) uses only the low 24 bits of rgb.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
