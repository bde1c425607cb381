/*
 * Sorts summaries by startedAt in descending order; because b and a are swapped, null values sort
 * last.
 */
package app.routes

import com.altatix.client.response.TestExploreSummary

class StartedAtComparator : Comparator<TestExploreSummary> {
    override fun compare(a: TestExploreSummary, b: TestExploreSummary) = compareValues(b.startedAt, a.startedAt);
};
