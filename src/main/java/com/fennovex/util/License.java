package com.fennovex.util;

import java.io.UnsupportedEncodingException;

import nanoxml.XMLElement;

/**
 * A partial and leaky security system.  Just enough to stop the
 * casual hacker <br>
 * <br>
 * <b>Notes:</b><br>
 * <ul type="disk">
 *   <li>uses {@link com.fennovex.util.B64}</li>
 * </ul>
 */
public class License {

    /**
     * Key state is static and shared process-wide. It keeps the last non-empty key set.
     */
    private static String _license = null;
    private static String _registeredUser = "Unregistered";

    private static int _checkNumber1;
    private static int _checkNumber2;
    private static int _checkNumber3;

    /**
     * Read the license string
     *
     * @param xmlLicense the XMLElement License
     */
    public static void readLicense(XMLElement xmlLicense)
    {
        // This throws if xmlLicense is null. Null or empty content leaves the current key
        // unchanged.
        setLicenseKey(xmlLicense.getContent());
    }


    /**
     * Set the current license key
     *
     * @param license string containing the entered license key
     */
    public static void setLicenseKey(String license)
    {
        byte[] encodedBytes;
        String completeLicense;

        // An empty or null key is ignored, so the previous key and registered user stay in effect.
        if (license == null || license.equals("")) {
            return;
        }

        // Kept so that a wrong key leaves the previous key, user and check numbers in place.
        String oldLicense = _license, oldUser = _registeredUser;
        int oldCheck1 = _checkNumber1, oldCheck2 = _checkNumber2, oldCheck3 = _checkNumber3;

        _license = license;
        try {
            // A fixed prefix is added before decoding. The stored _license never includes it, so
            // xmlRepresentation writes back only what was entered.
            completeLicense = new StringBuffer("/gE").append(_license).toString();
            encodedBytes = completeLicense.getBytes("ASCII");
            // A decoded result of fewer than 3 bytes, or exactly 3, makes decodeKey fail; such a
            // key is refused like any other wrong key.
            _registeredUser = decodeKey(B64.decode(encodedBytes));
        } catch (UnsupportedEncodingException exc) {
            Logger.println(exc);
        } catch (RuntimeException exc) {
            Logger.println(exc);
        }
        if (checkValue(8) != 113) {
            _license = oldLicense;
            _registeredUser = oldUser;
            _checkNumber1 = oldCheck1;
            _checkNumber2 = oldCheck2;
            _checkNumber3 = oldCheck3;
        }
    }


    /**
     * Return a FormattedXMLElement representation of ourself for
     * inclusion in another document
     *
     * @return the FormattedXMLElement representation of ourself
     */
    public static FormattedXMLElement xmlRepresentation()
    {
        FormattedXMLElement
            xmlLicense = new FormattedXMLElement("license");


        // Without a key, the element is written with no content and so comes out self-closing.
        if (_license != null) {
            xmlLicense.setContent(_license);
        }

        return xmlLicense;
    }


    /**
     * Return the current registered user
     *
     * @return the the current registered user
     */
    public static String registeredUser()  { return _registeredUser; }


    /**
     * Access to the current internal check values so some can check up on a value
     *
     * @param name selects a check number (0-2), a sum of two of them (3-5),
     *             or otherwise the sum of all three; the sign is ignored
     * @return the (summed) check value
     */
    public static int checkValue(int name)
    {
        // Math.abs makes name and -name select the same value. Integer.MIN_VALUE stays negative
        // and falls to the default.
        switch (Math.abs(name)) {
            case 0:
                return _checkNumber1;
            case 1:
                return _checkNumber2;
            case 2:
                return _checkNumber3;
            case 3:
                return _checkNumber1 + _checkNumber2;
            case 4:
                return _checkNumber1 + _checkNumber3;
            case 5:
                return _checkNumber2 + _checkNumber3;
            default:
                return _checkNumber1 + _checkNumber2 + _checkNumber3;
        }
    }


    /**
     * This does the actual work of converting the array of incoming bytes into a legible string
     * That string is the registered name.  The last three bytes yield the check numbers.
     *
     * @param rawBits the array of bits as decoded from Base64 encoding in earlier step
     * @return the registered user name
     * @throws java.io.UnsupportedEncodingException  only should it fail
     *
     */
    private static String decodeKey(byte[] rawBits)
        throws UnsupportedEncodingException
    {
        // The last three decoded bytes hold the check numbers, so they are left out of the name
        // text.
        byte[] keyText = new byte[rawBits.length - 3];

        keyText[0] = rawBits[0];
        int i;

        for (i = 1; i < keyText.length; ++i) {
            // Each name byte is the XOR of a decoded byte with the one before it. The first byte
            // is used as is.
            keyText[i] = (byte) (rawBits[i] ^ rawBits[i - 1]);
        }
        // Here i equals keyText.length. Each check number is also a difference of neighbouring
        // bytes, taken from the three trailing bytes.
        _checkNumber1 = rawBits[i] ^ rawBits[i - 1];
        _checkNumber2 = rawBits[i + 1] ^ rawBits[i];
        _checkNumber3 = rawBits[i + 2] ^ rawBits[i + 1];

        // The "Unicode" charset reads a byte-order mark if one is present, so keyText is treated
        // as UTF-16.
        return new String(keyText, "Unicode");
    }

}
