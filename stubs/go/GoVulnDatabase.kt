// Stand-in for the Go vulnerability database (vuln.go.dev), the outside server govulncheck reads
// its advisories from. This machine reaches no such server, so a vulnerability run answers with
// this refusal instead of a scan; pasted `govulncheck -json` output is still parsed for real.
package stubs.go

import com.altatix.client.response.GoVulnReportResponse

object GoVulnDatabase {
    /** What a run answers instead of scanning while the database cannot be read (always, here): no findings, and the reason. */
    fun refusal(): GoVulnReportResponse? = GoVulnReportResponse(
        notice = "The Go vulnerability database (vuln.go.dev) cannot be reached from here, so govulncheck was not run. Paste `govulncheck -json ./...` output from a machine that reaches it.",
    )
}
