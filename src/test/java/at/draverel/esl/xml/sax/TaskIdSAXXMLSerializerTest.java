package at.draverel.esl.xml.sax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import at.draverel.toolkit.xml.SerializeException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class TaskIdSAXXMLSerializerTest {

    private static InputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void readsTaskIdsInOrderAndRefusesBadOnes() throws Exception {
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        TaskIdSAXXMLSerializer serializer = new TaskIdSAXXMLSerializer();
        assertEquals(List.of(first, second), serializer.parseXML(xml("<?xml version=\"1.0\"?>\n"
                + "<t:task-ids xmlns:t=\"urn:tasks\"><t:task-id> " + first + " </t:task-id>\n<t:task-id>" + second
                + "</t:task-id></t:task-ids>")));
        assertEquals(List.of(), serializer.parseXML(xml("<task-ids/>")));
        assertThrows(SerializeException.class, () -> serializer.parseXML(xml("<task-ids><task-id>42</task-id></task-ids>")));
        assertThrows(SerializeException.class, () -> serializer.parseXML(xml("<task-ids><task-id>")));
    }
}
