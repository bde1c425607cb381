package app.routes;

import io.ktor.http.Parameters;

import kotlin.text.StringsKt;

/**
 * Route parameter helpers.
 */
public final class RequestParams {
    // Returns null when the parameter is absent; rejects non-numeric and negative values.
    private static Long parseLongParam(Parameters parameters, String paramName) {
        String rawValue = parameters.get(paramName);
        if (rawValue == null) {
            return null;
        }

        // toLongOrNull gives null for non-numeric text and for values past the Long range, so both
        // end in the same 400.
        Long parsed = StringsKt.toLongOrNull(rawValue);
        // Zero passes; only negatives are refused.
        if (parsed == null || parsed < 0L) {
            throw new ApiException(400, paramName + " must be a whole number.", "ERROR");
        }

        return parsed;
    }

    public static Long getLongParam(Parameters parameters, String paramName) {
        return parseLongParam(parameters, paramName);
    }
}
