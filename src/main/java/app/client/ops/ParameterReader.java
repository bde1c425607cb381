package app.client.ops;

import app.routes.HttpStatusException;
import io.ktor.http.Parameters;

import kotlin.text.StringsKt;

public final class ParameterReader {
   // Returns null when the parameter is absent; rejects values that are not non-negative whole numbers.
   private static final Long parseWholeNumber(Parameters parameters, String key) {
      String raw = parameters.get(key);
      if (raw != null) {
         String text = raw;
         Long value = StringsKt.toLongOrNull(text);
         if (value != null) {
            long number = ((Number)value).longValue();
            // Zero is accepted.
            if (number >= 0L) {
               return ((Number)value).longValue();
            }
         }

         // Unparsable text, values beyond the Long range and negative numbers all reach this line,
         // so each gets the same 400 response.
         throw new HttpStatusException(400, key + " must be a whole number.");
      } else {
         return null;
      }
   }

   public static final Long readWholeNumber(Parameters $this$invoke, String key) {
      return parseWholeNumber($this$invoke, key);
   }
}
