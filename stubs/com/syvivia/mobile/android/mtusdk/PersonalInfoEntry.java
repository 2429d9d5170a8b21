/* Stand-in for the card-reader SDK's PersonalInfoEntry: personal information that a customer typed on a reader's keypad. */
package com.syvivia.mobile.android.mtusdk;

public class PersonalInfoEntry {
    /** Which information was asked for, as the reader numbers it. */
    public final int Type;
    /** What the customer typed. */
    public final String Value;

    public PersonalInfoEntry(int type, String value) {
        Type = type;
        Value = value;
    }
}
