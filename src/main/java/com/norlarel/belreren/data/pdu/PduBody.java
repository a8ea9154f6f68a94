package com.norlarel.belreren.data.pdu;

import java.util.ArrayList;
import java.util.List;

/** The parts of an MMS in order. */
public class PduBody {
    private final List<PduPart> mParts = new ArrayList<PduPart>();

    public PduBody() {}

    public boolean addPart(PduPart part) {
        return mParts.add(part);
    }

    public int getPartsNum() {
        return mParts.size();
    }

    public PduPart getPart(int index) {
        return mParts.get(index);
    }
}
