package ch.dunes.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.Attributes;

class XmlTest {

    @TempDir
    Path home;

    private static class Recorder extends BasicXmlReader {
        final List<String> events = new ArrayList<String>();

        protected void processStartElement(String localName, Attributes a) {
            events.add("<" + localName + (a.getLength() > 0 ? " " + a.getValue(0) : "") + ">");
        }

        protected void processEndElement(String localName) {
            events.add("</" + localName + ">");
        }

        protected void postProcessDocument() {
            events.add("end");
        }

        protected void preProcessDocument() {
            events.add("start");
        }
    }

    @Test
    void readsElements() throws Exception {
        List<String> expected = Arrays.asList("start", "<a>", "<b é>", "</b>", "</a>", "end");
        Recorder fromContent = new Recorder();
        assertEquals(0, fromContent.parseWithContent("<a><b v='é'/></a>"));
        assertEquals(expected, fromContent.events);

        Recorder fromStream = new Recorder();
        byte[] xml = "<?xml version='1.0'?><a><b v='é'/></a>".getBytes(StandardCharsets.UTF_8);
        assertEquals(0, fromStream.parseFromInputStream(new ByteArrayInputStream(xml), "UTF-8"));
        assertEquals(expected, fromStream.events);

        Recorder malformed = new Recorder();
        assertEquals(-1, malformed.parseWithContent("<a><b></a>"));
        assertTrue(malformed.hasError());

        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            Files.createDirectories(home.resolve(".vmware"));
            Files.writeString(home.resolve(".vmware/override.xml"), "<o/>");
            Recorder overridden = new Recorder();
            assertEquals(0, overridden.parseWithName("override.xml"));
            assertEquals(Arrays.asList("start", "<o>", "</o>", "end"), overridden.events);
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    void dropsCharactersXmlForbids() {
        assertEquals("abc\td", XmlEncodingHelper.convertToValideXmlString("a\u0000b\u0008c\td"));
        assertEquals("a\uD83D\uDE00b", XmlEncodingHelper.convertToValideXmlString("a\uD83D\uDE00\u0000b"));
        StringBuffer cdata = new StringBuffer();
        XmlEncodingHelper.appendValideCDATA(cdata, "\uD83D\uDE00\uD83Dx");
        assertEquals("\uD83D\uDE00x", cdata.toString());
    }
}
