package com.zentezo.android.heliar.raw.mms;

/**
 * Filter used for choose MMS.
 *
 */
public interface MMSParserFilter {

    /**
     * Takes no argument, so an implementation cannot inspect the message being tested.
     */
    public boolean filter();
}
