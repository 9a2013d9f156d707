package com.alvilin.verify.json;

/**
 * Accepts a value that parses as an integer.
 */
public final class IntValidator extends DefaultVerifier {

    @Override
    public final boolean validate(String value) {
        if (super.validate(value)) {
            try {
                Integer.parseInt(value.trim());
                return true;
            } catch (NumberFormatException e) {
                // not an integer
            }
        }
        return false;
    }
}
