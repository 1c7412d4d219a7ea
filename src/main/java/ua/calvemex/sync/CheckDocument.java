/*
 * Holds a check document with payment type, total, cashier, customer and return flag on top of the
 * shared Document fields. The no-argument constructor and the base-document constructor both stamp
 * a new record with the current date, the CreatedOnPDA status and the WRITED posting state. Only
 * the base-document constructor also assigns a random UUID, links the base's uuid, and copies the
 * base's comment and lines. The uuid constructor sets only the type and uuid and leaves everything
 * else to load.
 */
package ua.calvemex.sync;

import java.util.UUID;

public class CheckDocument extends Document {

    PaymentType paymentType = PaymentType.CASH;
    double total;
    boolean paid;
    String cashier = "";
    String customerName = "";
    boolean isReturn;
    int copies;
    int lineCount;

    /**
     * No uuid is assigned here, unlike the base-document constructor below.
     */
    CheckDocument() {
        type = DocumentType.CHECK;
        date = AppUtils.nowSqlFormatted(false);
        status = MyApplication.ClientStatus.CreatedOnPDA;
        postingState = PostingState.WRITED;
    }

    CheckDocument(Document baseDoc) {
        type = DocumentType.CHECK;
        setUuid(UUID.randomUUID().toString());
        date = AppUtils.nowSqlFormatted(false);
        status = MyApplication.ClientStatus.CreatedOnPDA;
        baseUuid = baseDoc.getUuid();
        comment = baseDoc.comment;
        postingState = PostingState.WRITED;

        // A check based on another check gets the opposite return flag
        if(baseDoc.type == DocumentType.CHECK)
            isReturn = !((CheckDocument) baseDoc).isReturn;

        // Copy doc rows
        Document.copyLinesInto(baseDoc, this);
    }

    /**
     * Sets type and uuid before calling load, and passes loadLines through unchanged.
     */
    CheckDocument(String uuid, boolean loadLines) {
        type = DocumentType.CHECK;
        setUuid(uuid);
        load(loadLines);
    }
}
