/*
 * Packs a date and twelve small non-negative integers into a 59-character base-36 licence key,
 * split into dash-separated groups of five, and unpacks it again. krakoukas encodes each value
 * with toAlphaString as a length digit, the significant base-36 digits and random padding. It then
 * appends a validator field derived from a string and a checksum over everything before it.
 * unkrakoukas strips the dashes and reads each field back at the fixed offsets below through
 * stringDigitToLong. It then checks the validator, when a key is given, and the checksum with
 * validateValidator. The field layout, rdx and magicNumber are shared by both directions, so
 * changing them stops existing keys from decoding.
 */
package ch.dunes.util;

import java.security.InvalidKeyException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

/**
 * Licence encoder/decoder class.
 */
public class Krakoukas
{

    /**
     * Radix of every encoded digit; 36 lets a field use 0-9 and A-Z.
     */
    private static int rdx = 36;
    /**
     * Source of the padding characters only; krakoukas replaces it with a clock-seeded generator
     * on each call, and padding never changes a decoded value.
     */
    private static Random rnd = new Random(Integer.parseInt("dunes", rdx));

    /**
     * Milliseconds in one day; dates are stored as a day count.
     */
    private static long timeFactor = 24 * 60 * 60 * 1000;

    /**
     * Field widths in characters, each including the one-character length prefix, so a
     * four-character field holds three base-36 digits and a two-character one holds a single
     * digit.
     */
    private static int INT_ENCODE_LENGTH = 4;
    private static int INT_MAX_VALUE = 46655; // 36 * 36 * 36 - 1
    private static int DATE_ENCODE_LENGTH = 5;
    private static int VERSION_ENCODE_LENGTH = 2;
    private static int VALIDATOR_ENCODE_LENGTH = 5;
    private static int CHKSUM_ENCODE_LENGTH = 3;
    /**
     * Size of the value table in main; unkrakoukas returns NB_OBJECTS - 2, that is 13 entries.
     */
    private static int NB_OBJECTS = 15;

    /**
     * Start offsets in the dash-free key, each following the previous field by its width. The date
     * sits at 0, the integer fields run from 5 to 47 with the one-digit version field at 17, the
     * validator is at 51 and the checksum at 56, for 59 characters in all.
     */
    private static int DATE_POSITION = 0;
    private static int WKS_POSITION = DATE_POSITION + DATE_ENCODE_LENGTH;
    private static int GSX_POSITION = WKS_POSITION + INT_ENCODE_LENGTH;
    private static int ESX_POSITION = GSX_POSITION + INT_ENCODE_LENGTH;
    private static int VERSION_POSITION = ESX_POSITION + INT_ENCODE_LENGTH;
    private static int VSRV_POSITION = VERSION_POSITION + VERSION_ENCODE_LENGTH;
    private static int VPC_POSITION = VSRV_POSITION + INT_ENCODE_LENGTH;
    private static int POL_WKS_POSITION = VPC_POSITION + INT_ENCODE_LENGTH;
    private static int POL_GSX_POSITION = POL_WKS_POSITION + INT_ENCODE_LENGTH;
    private static int POL_ESX_POSITION = POL_GSX_POSITION + INT_ENCODE_LENGTH;
    private static int POL_VSRV_POSITION = POL_ESX_POSITION + INT_ENCODE_LENGTH;
    private static int POL_VPC_POSITION = POL_VSRV_POSITION + INT_ENCODE_LENGTH;
    private static int POL_APP_POSITION = POL_VPC_POSITION + INT_ENCODE_LENGTH;
    private static int VALIDATOR_POSITION = POL_APP_POSITION + INT_ENCODE_LENGTH;
    private static int CHKSUM_POSITION = VALIDATOR_POSITION + VALIDATOR_ENCODE_LENGTH;

    /**
     * Unkrakoukas method,verification of licence key.
     * key can be null.
     *
     * @param entered
     * 		entered key string (with or without separator)
     * @param key
     * 		some validator
     *
     * @return table of object (first one is the date of the key)
     *
     * @throws InvalidKeyException
     * 		when key is invalid
     */
    public static Object[] unkrakoukas(String entered, String key)
            throws InvalidKeyException
    {
        // Slot 0 receives the date as a Date, slots 1 to 12 the twelve values as Long in key
        // order.
        Object[] result = new Object[NB_OBJECTS - 2];
        StringBuffer chkString = new StringBuffer("");
        // Dashes are removed so the key may be given with or without group separators; any other
        // character stays and shifts the field offsets.
        for (int i = 0; i < entered.length(); i++)
        {
            char c = entered.charAt(i);
            if (c != '-')
            {
                chkString.append(c);
            }
        }
        try
        {
            // Each field is sliced at its fixed offset and decoded by stringDigitToLong, which
            // reads only the digits its length prefix announces and skips the padding.
            String str0 = chkString.substring(DATE_POSITION, DATE_POSITION + DATE_ENCODE_LENGTH);
            long i0 = stringDigitToLong(str0);
            int txOffset = TimeZone.getDefault().getRawOffset();
            // Converts the day count written by krakoukas back to milliseconds, then subtracts the
            // default zone's raw offset, without daylight saving, to get the instant stored in
            // slot 0.
            long mili = (long) (i0 * timeFactor + 0.5) - txOffset;
            result[0] = new Date(mili);

            String str1 = chkString.substring(WKS_POSITION, WKS_POSITION + INT_ENCODE_LENGTH);
            long i1 = stringDigitToLong(str1);
            result[1] = i1;
            String str2 = chkString.substring(GSX_POSITION, GSX_POSITION + INT_ENCODE_LENGTH);
            long i2 = stringDigitToLong(str2);
            result[2] = i2;
            String str3 = chkString.substring(ESX_POSITION, ESX_POSITION + INT_ENCODE_LENGTH);
            long i3 = stringDigitToLong(str3);
            result[3] = i3;
            String str4 = chkString.substring(VERSION_POSITION, VERSION_POSITION + VERSION_ENCODE_LENGTH);
            long i4 = stringDigitToLong(str4);
            result[4] = i4;
            String str5 = chkString.substring(VSRV_POSITION, VSRV_POSITION + INT_ENCODE_LENGTH);
            long i5 = stringDigitToLong(str5);
            result[5] = i5;
            String str6 = chkString.substring(VPC_POSITION, VPC_POSITION + INT_ENCODE_LENGTH);
            long i6 = stringDigitToLong(str6);
            result[6] = i6;

            String str7 = chkString.substring(POL_WKS_POSITION, POL_WKS_POSITION + INT_ENCODE_LENGTH);
            long i7 = stringDigitToLong(str7);
            result[7] = i7;
            String str8 = chkString.substring(POL_GSX_POSITION, POL_GSX_POSITION + INT_ENCODE_LENGTH);
            long i8 = stringDigitToLong(str8);
            result[8] = i8;
            String str9 = chkString.substring(POL_ESX_POSITION, POL_ESX_POSITION + INT_ENCODE_LENGTH);
            long i9 = stringDigitToLong(str9);
            result[9] = i9;
            String str10 = chkString.substring(POL_VSRV_POSITION, POL_VSRV_POSITION + INT_ENCODE_LENGTH);
            long i10 = stringDigitToLong(str10);
            result[10] = i10;
            String str11 = chkString.substring(POL_VPC_POSITION, POL_VPC_POSITION + INT_ENCODE_LENGTH);
            long i11 = stringDigitToLong(str11);
            result[11] = i11;
            String str12 = chkString.substring(POL_APP_POSITION, POL_APP_POSITION + INT_ENCODE_LENGTH);
            long i12 = stringDigitToLong(str12);
            result[12] = i12;


            // A null key skips the validator check, leaving only the checksum; otherwise the
            // validator field must equal the value recomputed from key.
            if (key != null)
            {
                String strValid = chkString.substring(VALIDATOR_POSITION, VALIDATOR_POSITION + VALIDATOR_ENCODE_LENGTH);
                long iValid = stringDigitToLong(strValid);
                boolean ok = validateValidator(iValid, key, 3);
                if (!ok)
                {
                    throw new InvalidKeyException("Bad key !");
                }
            }
            {
                // The checksum must match the digit sum recomputed from the first 56 characters,
                // validator field and padding included; changing one character to another base-36
                // digit changes the sum and fails, while swapping two characters does not.
                String cs = chkString.substring(CHKSUM_POSITION, CHKSUM_POSITION + CHKSUM_ENCODE_LENGTH);
                long csValue = stringDigitToLong(cs);
                boolean ok = validateValidator(csValue, chkString.substring(0, CHKSUM_POSITION), CHKSUM_ENCODE_LENGTH);
                if (!ok)
                {
                    throw new InvalidKeyException("Bad Checksum !");
                }
            }
            return result;
        }
        catch (StringIndexOutOfBoundsException ex)
        {
            // Keys that are too short, or whose length prefix is below A so the substring would
            // end before it starts, end up here as an invalid key; a NumberFormatException from a
            // bad digit is not caught and propagates.
            throw new InvalidKeyException("Bad Licence String !", ex);
        }
    }

    /**
     * Added to a field's digit count to form its length prefix, so counts 1 to 8 become the single
     * digits B to I.
     */
    private static int magicNumber = 10;

    /**
     * main method for the purpose of testing.
     *
     * @param args
     * 		no cmd args
     */
    public static void main(String[] args)
    {
        DateFormat f = new SimpleDateFormat("dd/MM/yyyy");
        try
        {
            Date d = f.parse("24/12/2013");
            System.out.println("Date : " + d);
            // Fills 13 of the 15 slots; krakoukas reads only indices 0 to 12.
            Object[] o = new Object[NB_OBJECTS];
            o[0] = d;
            o[1] = new Integer(101);
            o[2] = new Integer(202);
            o[3] = new Integer(303);
            o[4] = new Integer(2);
            o[5] = new Integer(404);
            o[6] = new Integer(505);

            o[7] = new Integer(606);
            o[8] = new Integer(707);
            o[9] = new Integer(808);
            o[10] = new Integer(909);
            o[11] = new Integer(INT_MAX_VALUE);
            o[12] = new Integer(1);
            // Round trip: encodes with validator dunes, prints the key, then decodes it with the
            // same validator.
            String val = krakoukas(o, "dunes");

            System.out.println("KEY : '" + val + "'");
            Object[] ret = unkrakoukas(val, "dunes");
            for (int i = 0; i < ret.length; i++)
            {
                System.out.println(i + " : " + ret[i]);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Krakoukas method.
     * Validator can be null
     *
     * @param values
     * 		table of objects to encode, first one is a date
     * @param validator
     * 		a validator String
     *
     * @return the krakoukas
     */
    public static String krakoukas(Object values[], String validator)
    {
        StringBuffer result = new StringBuffer("");
        Date i0 = (Date) values[0];
        int i1 = ((Number) values[1]).intValue();
        int i2 = ((Number) values[2]).intValue();
        int i3 = ((Number) values[3]).intValue();
        int i4 = ((Number) values[4]).intValue();
        int i5 = ((Number) values[5]).intValue();
        int i6 = ((Number) values[6]).intValue();
        int i7 = ((Number) values[7]).intValue();
        int i8 = ((Number) values[8]).intValue();
        int i9 = ((Number) values[9]).intValue();
        int i10 = ((Number) values[10]).intValue();
        int i11 = ((Number) values[11]).intValue();
        int i12 = ((Number) values[12]).intValue();

        // Only instants after the current time are accepted.
        if (i0.getTime() < System.currentTimeMillis())
        {
            throw new IllegalArgumentException("Date in the past");
        }
        if (i1 < 0 && i1 > INT_MAX_VALUE)
        {
            throw new IllegalArgumentException("Index value 1 must be (0-" + (rdx * rdx * rdx) + ")");
        }
        if (i2 < 0 && i2 > INT_MAX_VALUE)
        {
            throw new IllegalArgumentException("Index value 2 must be (0-" + (rdx * rdx * rdx) + ")");
        }
        if (i3 < 0 && i3 > INT_MAX_VALUE)
        {
            throw new IllegalArgumentException("Index value 3 must be (0-" + (rdx * rdx * rdx) + ")");
        }
        if (i4 > rdx * rdx)
        {
            throw new IllegalArgumentException("Index value 4 must be (0-" + (rdx * rdx) + ")");
        }
        if (i5 < 0 && i5 > INT_MAX_VALUE)
        {
            throw new IllegalArgumentException("Index value 5 must be (0-" + (rdx * rdx * rdx) + ")");
        }
        if (i6 < 0 && i6 > INT_MAX_VALUE)
        {
            throw new IllegalArgumentException("Index value 6 must be (0-" + (rdx * rdx * rdx) + ")");
        }


        if (i7 < 0 && i7 > INT_MAX_VALUE)
        {
            throw new IllegalArgumentException("Index value 7 must be (0-" + (rdx * rdx * rdx) + ")");
        }
        if (i8 < 0 && i8 > INT_MAX_VALUE)
        {
            throw new IllegalArgumentException("Index value 8 must be (0-" + (rdx * rdx * rdx) + ")");
        }
        if (i9 < 0 && i9 > INT_MAX_VALUE)
        {
            throw new IllegalArgumentException("Index value 9 must be (0-" + (rdx * rdx * rdx) + ")");
        }
        if (i10 < 0 && i10 > INT_MAX_VALUE)
        {
            throw new IllegalArgumentException("Index value 10 must be (0-" + (rdx * rdx * rdx) + ")");
        }
        if (i11 < 0 && i11 > INT_MAX_VALUE)
        {
            throw new IllegalArgumentException("Index value 11 must be (0-" + (rdx * rdx * rdx) + ")");
        }
        if (i12 < 0 && i12 > INT_MAX_VALUE)
        {
            throw new IllegalArgumentException("Index value 12 must be (0-" + (rdx * rdx * rdx) + ")");
        }

        // Reseeds the padding generator from the clock, so two calls with equal values give keys
        // that differ in their padding but decode alike.
        rnd = new Random(System.currentTimeMillis());

        // Shifts the instant by the default zone's full offset at that moment, daylight saving
        // included, before counting days.
        int txOffset = TimeZone.getDefault().getOffset(i0.getTime());
        long mili = i0.getTime() - txOffset;
        // Whole days since the epoch plus one; an adjusted instant 1.5 days after the epoch gives
        // 1 + 1 = 2, which unkrakoukas turns into 2 days after the epoch less the raw offset.
        int nod = (int) Math.floor(mili / timeFactor) + 1;
        // Concatenates the fields in the order of the position constants. Each toAlphaString call
        // emits exactly its width, which keeps the offsets valid, and it throws when a value needs
        // more than three digits, or more than one for the version field.
        String basString =
                toAlphaString(nod, DATE_ENCODE_LENGTH) +
                toAlphaString(i1, INT_ENCODE_LENGTH) +
                        toAlphaString(i2, INT_ENCODE_LENGTH) +
                        toAlphaString(i3, INT_ENCODE_LENGTH) +
                        toAlphaString(i4, VERSION_ENCODE_LENGTH) +
                        toAlphaString(i5, INT_ENCODE_LENGTH) +
                        toAlphaString(i6, INT_ENCODE_LENGTH) +
                        toAlphaString(i7, INT_ENCODE_LENGTH) +
                        toAlphaString(i8, INT_ENCODE_LENGTH) +
                        toAlphaString(i9, INT_ENCODE_LENGTH) +
                        toAlphaString(i10, INT_ENCODE_LENGTH) +
                        toAlphaString(i11, INT_ENCODE_LENGTH) +
                        toAlphaString(i12, INT_ENCODE_LENGTH) +

                        getValidatorValue(validator, VALIDATOR_ENCODE_LENGTH);

        // The checksum covers the whole string built so far, padding included, and becomes the
        // last three characters.
        String cs = getValidatorValue(basString, CHKSUM_ENCODE_LENGTH);
        basString = basString + cs;

        for (int i = 0; i < basString.length(); i++)
        {
            char c = basString.charAt(i);
            result.append(c);
            // Inserts a dash after every fifth character except at the end: 59 characters yield
            // eleven dashes and a final group of four.
            if (i % 5 == 4 && i < basString.length() - 1)
            {
                result.append("-");
            }
        }
        // Character.digit reads upper and lower case alike, so upper-casing does not affect
        // decoding.
        return result.toString().toUpperCase();
    }

    /**
     * Encodes value as exactly digits characters: a prefix giving the base-36 digit count plus
     * magicNumber, then the digits, then random padding. For value 101 and 4 digits, 101 is 2T in
     * base 36, the prefix is 2 + 10 = 12, written C, and one random character follows, for example
     * C2T7. Throws when the digits do not fit in digits - 1 characters.
     */
    @SuppressWarnings("unused")
    private static String toAlphaString(long value, int digits)
    {
        String val = Long.toString(value, rdx);
        if (digits > 9)
        {
            throw new IllegalArgumentException("Too many digits");
        }
        int cnt = val.length() + magicNumber;
        if (val.length() > digits - 1)
        {
            throw new IllegalArgumentException("Value too high");
        }
        while (val.length() < digits - 1)
        {
            val = val + getChar();
        }
        return (Long.toString(cnt, rdx) + val).toUpperCase();
    }

    /**
     * Reduces a string to a short field by summing the base-36 value of every character and taking
     * the sum modulo the largest number digits - 1 base-36 digits can hold. The remainder is
     * encoded with toAlphaString. For AB and 3 digits the sum is 10 + 11 = 21, and 21 mod 1295 is
     * 21, written L after prefix B and followed by one padding character.
     */
    private static String getValidatorValue(String val, int digits)
    {
        int cnt = 0;
        if (digits > 9)
        {
            throw new IllegalArgumentException("Too many digits");
        }
        for (int i = 0; i < val.length(); i++)
        {
            if (i < val.length())
            {
                // Characters that are not base-36 digits contribute -1 to the sum.
                cnt += Character.digit(val.charAt(i), rdx);
            }
        }
        // Builds a prefix for digits - 1 digits followed by that many Z characters, so
        // stringDigitToLong yields 36^(digits-1) - 1, such as 1295 for 3 digits.
        String testString = Long.toString((digits - 1) + magicNumber, rdx);
        for (int i = 0; i < digits - 1; i++)
        {
            testString = testString + "Z";
        }
        long zz = (cnt) % (stringDigitToLong(testString));
        return toAlphaString(zz, digits);
    }

    /**
     * Recomputes the field from name and compares only the numeric part, since the padding
     * characters of the two encodings differ.
     */
    private static boolean validateValidator(long value, String name, int digits)
    {
        if (digits > 9)
        {
            throw new IllegalArgumentException("Too many digits");
        }
        String s = getValidatorValue(name, digits);
        long val = stringDigitToLong(s);
        return value == val;
    }

    /**
     * Inverts toAlphaString: the first character minus magicNumber gives the count of significant
     * digits, which are parsed in base 36 while any padding after them is ignored; for C2T7 the
     * count is 12 - 10 = 2 and 2T gives 101.
     */
    private static long stringDigitToLong(String value)
    {
        int cnt = Character.digit(value.charAt(0), rdx) - magicNumber;
        String str = value.substring(1, 1 + cnt);
        return Long.parseLong(str, rdx);
    }

    /**
     * Random base-36 digit used as padding; it is lower case here and upper-cased by
     * toAlphaString.
     */
    private static char getChar()
    {
        return Character.forDigit(rnd.nextInt(rdx), rdx);
    }
}
