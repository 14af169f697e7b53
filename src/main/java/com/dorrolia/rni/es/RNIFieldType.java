/*
 * Lucene field type: the no-argument form is untokenized, stored and frozen, while the other form
 * copies a given instance's settings.
 */
package com.dorrolia.rni.es;

import org.apache.lucene.document.FieldType;

public class RNIFieldType extends FieldType
{

    RNIFieldType() {
        super.setTokenized(false);
        super.setStored(true);
        super.freeze();
    }


    RNIFieldType(RNIFieldType ref) {
        super(ref);
    }
}
