/*
 * Permits a Long uid when its last decimal digit is flagged in a ten-bit BitSet, and edits that
 * set from JSON commands received through the manipulation channel. Every method that reads or
 * changes the bits after construction is synchronized on the instance, so permit and the edits
 * never interleave. onManipulationReceived reads the "act" field, turns the "digits" array into
 * ints, calls the matching add, del or reset method and writes a summary into the
 * ManipulationResponse.
 */
package com.weibo.graph.strategy;

import cn.galvevio.api.commons.util.ArrayUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.weibo.graph.util.GenericUtil;
import com.weibo.graph.util.Objects;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * Permits a {@code uid} according to its last decimal digit; only uids whose last digit is
 * among the permitted digits are permitted.
 * <p>
 * The permitted digits are given on construction and can be updated through a manipulation interface.
 * </p>
 */
@Strategy.Sharable
public class UidPermitByLastDigitStrategy extends StrategyInboundManipulationAdapter<JsonElement> implements UidPermitStrategy {
    /**
     * One bit per decimal digit 0 to 9; also the exclusive bound each digit is checked against.
     */
    private static final int BIT_SIZE = 10;

    private final BitSet digits;

    public UidPermitByLastDigitStrategy(int[] permittedDigits) {
        permittedDigits = GenericUtil.checkNotNull(permittedDigits, "permittedDigits must not be null");
        digits = new BitSet(BIT_SIZE);
        for (int digit : permittedDigits) {
            // Each digit passes through GenericUtil.checkElementIndex with bound BIT_SIZE, and the
            // returned value becomes the bit index; repeating a digit just sets the same bit
            // again.
            digits.set(GenericUtil.checkElementIndex(digit, BIT_SIZE,
                    "permitted digit " + digit + " must be between 0(include) and " + BIT_SIZE + "(exclude)"));
        }
    }

    public synchronized void expandPermittedDigits(int[] permittedDigits) {
        permittedDigits = GenericUtil.checkNotNull(permittedDigits, "permittedDigits must not be null");
        // Adds to the current set; digits already permitted stay permitted.
        for (int digit : permittedDigits) {
            digits.set(GenericUtil.checkElementIndex(digit, BIT_SIZE,
                    "permitted digit " + digit + " must be between 0(include) and " + BIT_SIZE + "(exclude)"));
        }
    }

    public synchronized void decreasePermittedDigits(int[] notPermittedDigitsAnyMore) {
        notPermittedDigitsAnyMore = GenericUtil.checkNotNull(notPermittedDigitsAnyMore, "notPermittedDigitsAnyMore must not be null");
        // Clears only the listed bits; a digit not currently permitted is left as is.
        for (int digit : notPermittedDigitsAnyMore) {
            digits.set(GenericUtil.checkElementIndex(digit, BIT_SIZE,
                    "permitted digit " + digit + " must be between 0(include) and " + BIT_SIZE + "(exclude)"), false);
        }
    }

    public synchronized void resetPermittedDigits(int[] newPermittedDigits) {
        newPermittedDigits = GenericUtil.checkNotNull(newPermittedDigits, "newPermittedDigits must not be null");
        // Clearing and refilling happen under one lock, so permit never sees the emptied
        // intermediate set.
        digits.clear();
        for (int digit : newPermittedDigits) {
            digits.set(GenericUtil.checkElementIndex(digit, BIT_SIZE,
                    "permitted digit " + digit + " must be between 0(include) and " + BIT_SIZE + "(exclude)"));
        }
    }

    public synchronized int[] notifyCurrentlyPermittedDigits() {
        List<Integer> result = new ArrayList<Integer>(BIT_SIZE);
        // nextSetBit walks the set bits in ascending order and returns -1 after the last one: bits
        // 3 and 7 give [3, 7], and an empty set gives an empty array.
        for (int i = digits.nextSetBit(0); i >= 0; i = digits.nextSetBit(i + 1)) {
            result.add(i);
        }
        return ArrayUtil.toIntArr(result);
    }

    public synchronized void permitNoneDigits() {
        digits.clear();
    }

    @Override
    public synchronized boolean permit(Object user) {
        // Only boxed Long ids are considered: an Integer 5 is refused even when digit 5 is
        // permitted.
        if (!(user instanceof Long)) {
            return false;
        }
        long id = (Long) user;
        // Negatives are refused before the modulo, because -13 % 10 is -3 in Java and BitSet.get
        // throws IndexOutOfBoundsException for a negative index.
        if (id < 0) {
            return false;
        }
        // last decimal digit of the uid
        long lastDigit = id % 10;
        // For 12345 the remainder 5 selects bit 5.
        return digits.get((int) lastDigit);
    }

    @Override
    public void onManipulationReceived(SocketAddress manipulator, Object manipulation, ManipulationResponse response) throws Exception {
        if (acceptManipulation(manipulation)) {
            // A non-object element makes getAsJsonObject throw IllegalStateException. A missing
            // "act" field makes get return null, so the next call throws NullPointerException. An
            // unknown act matches no branch and leaves the response unset.
            final JsonObject command = ((JsonElement) manipulation).getAsJsonObject();
            final String action = command.get("act").getAsString();
            if (action.equals("add")) {
                final JsonArray digitsArray = command.get("digits").getAsJsonArray();
                int[] digitsPrimitiveArray = new int[digitsArray.size()];
                int i = 0;
                for (JsonElement d : digitsArray) {
                    JsonPrimitive pd = d.getAsJsonPrimitive();
                    // getAsInt also parses string primitives, so "3" yields 3.
                    digitsPrimitiveArray[i++] = pd.getAsInt();
                }

                expandPermittedDigits(digitsPrimitiveArray);

                // The reply echoes the requested digits, not the resulting set; "show" reports
                // that.
                response.setResponse("expanded all the new digits=" + Arrays.toString(digitsPrimitiveArray));
            } else if (action.equals("del")) {
                final JsonArray digitsArray = command.get("digits").getAsJsonArray();
                int[] digitsPrimitiveArray = new int[digitsArray.size()];
                int i = 0;
                for (JsonElement d : digitsArray) {
                    JsonPrimitive pd = d.getAsJsonPrimitive();
                    digitsPrimitiveArray[i++] = pd.getAsInt();
                }

                decreasePermittedDigits(digitsPrimitiveArray);

                response.setResponse("disabled all the new digits=" + Arrays.toString(digitsPrimitiveArray));
            } else if (action.equals("reset")) {
                final JsonArray digitsArray = command.get("digits").getAsJsonArray();
                int[] digitsPrimitiveArray = new int[digitsArray.size()];
                int i = 0;
                for (JsonElement d : digitsArray) {
                    JsonPrimitive pd = d.getAsJsonPrimitive();
                    digitsPrimitiveArray[i++] = pd.getAsInt();
                }

                resetPermittedDigits(digitsPrimitiveArray);

                response.setResponse("reset digits to " + Arrays.toString(digitsPrimitiveArray));
            } else if (action.equals("show")) {
                response.setResponse(toString());
            } else if (action.equals("help")) {
                response.setResponse(helpInfo());
            }
        }
    }

    @Override
    public String helpInfo() {
        StringBuilder stringBuilder = new StringBuilder(64);
        stringBuilder.append("class=").append(this.getClass().getName()).append(',').append(' ');
        // Never null, so this class passes the helpInfo() check GraphStrategyListener applies on
        // registration.
        stringBuilder.append("manipulation=").append("{\"act\":\"add/del/reset/show/help\", \"digits\":[digit1,digit2, ...]}");
        return stringBuilder.toString();
    }

    @Override
    public String toString() {
        // Takes the digits through the synchronized notifyCurrentlyPermittedDigits, so the listed
        // set is a consistent snapshot.
        return Objects.toStringHelper(UidPermitByLastDigitStrategy.class)
                .add("permit", Arrays.toString(notifyCurrentlyPermittedDigits())).toString();
    }

}
