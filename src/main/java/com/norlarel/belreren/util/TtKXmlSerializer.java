package com.norlarel.belreren.util;

import org.kxml2.io.KXmlSerializer;

/**
 * The serializer Parser writes its messages with. Parser hands it a Writer and never starts a
 * document, so no XML declaration is written; it passes empty namespaces, so no xmlns appears; and
 * flush() closes a start tag that is still open (">"), so a message may end inside an element
 * that a later message closes (Parser.sendSyncThreadStart).
 */
public class TtKXmlSerializer extends KXmlSerializer {
}
