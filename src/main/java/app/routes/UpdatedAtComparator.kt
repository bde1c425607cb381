/*
 * The arguments go into compareValues swapped, which gives descending updatedAt; null timestamps
 * sort last because compareValues ranks null lowest.
 */
package app.routes

import com.altatix.client.response.ActiveReviewResponse

import kotlin.Comparator
import kotlin.comparisons.compareValues

// Orders reviews newest first.
private class UpdatedAtComparator : Comparator<ActiveReviewResponse> {
    override fun compare(
        left: ActiveReviewResponse,
        right: ActiveReviewResponse
    ): Int = compareValues(right.updatedAt, left.updatedAt)
}
