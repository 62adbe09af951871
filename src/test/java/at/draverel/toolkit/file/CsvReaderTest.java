package at.draverel.toolkit.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class CsvReaderTest {

    @Test
    void readsRecordsSkippingHeaderCommentsAndBlankLines() throws Exception {
        String text = "# exported list\r\nid;name;price\r\n\r\n1;Äpfel;;\r\n  \r\n2;Birnen;1,99;x\r\n";
        List<String[]> records = new CsvReader(";", true)
                .read(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)), "ISO-8859-1");
        assertEquals(2, records.size());
        assertArrayEquals(new String[] { "1", "Äpfel", "", "" }, records.get(0));
        assertArrayEquals(new String[] { "2", "Birnen", "1,99", "x" }, records.get(1));
    }

    @Test
    void byteOrderMarkOverridesTheCharset() throws Exception {
        byte[] bom = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
        byte[] body = "Größe;5".getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[bom.length + body.length];
        System.arraycopy(bom, 0, data, 0, bom.length);
        System.arraycopy(body, 0, data, bom.length, body.length);
        List<String[]> records = new CsvReader().read(new ByteArrayInputStream(data), "ISO-8859-1");
        assertArrayEquals(new String[] { "Größe", "5" }, records.get(0));
    }
}
