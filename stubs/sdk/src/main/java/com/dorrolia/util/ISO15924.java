/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.util;

/** ISO 15924 script codes. The order of the constants is a wire format: only append. */
public enum ISO15924 {
    Zyyy, Latn, Cyrl, Grek, Arab, Hebr, Hani, Hira, Kana, Hang, Deva, Thai, Armn, Geor, Ethi, Beng, Taml, Zxxx
}
