/*
 * Reads a request parameter as a non-negative long, or reports an HTTP 400 error when present but
 * malformed.
 */
package app.client.ops;

import app.routes.HttpStatusException;
import io.ktor.http.Parameters;

import kotlin.text.StringsKt;

public final class ParameterReader {
   // Returns null when the parameter is absent; rejects values that are not non-negative whole numbers.
   private static final Long parseWholeNumber(Parameters parameters, String key) {
      String raw = parameters.get(key);
      if (raw != null) {
         // Text that isn't a number or overflows a long, such as "12a", yields null here.
         Long value = StringsKt.toLongOrNull(raw);
         if (value != null) {
            long number = value;
            // "-5" parses but is rejected, while "0" is accepted.
            if (number >= 0L) {
               return value;
            }
         }

         // Reached for both unparsable and negative text.
         throw new HttpStatusException(400, key + " must be a whole number.");
      } else {
         return null;
      }
   }

   public static final Long readWholeNumber(Parameters parameters, String key) {
      return parseWholeNumber(parameters, key);
   }
}
