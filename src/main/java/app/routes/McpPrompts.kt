/*
 * Builds five fixed prompt definitions for clients and hands them out through all(). Each
 * McpPrompt pairs a name, title and description with a template that refers to its arguments by
 * name in double braces, so an argument's name and every template using it must change together.
 * The templates guide the model through numbered steps that call tools by plain-string names, and
 * nothing here ties those names to real tools. Object properties initialise top to bottom, so the
 * shared argument must come first and the list last.
 */
package app.routes

import com.altatix.mcp.McpPrompt
import com.altatix.mcp.McpPromptArgument

/**
 * Prompts offered to clients for common jobs.
 */
object McpPrompts {
    /**
     * One argument instance is shared by three prompts (fix_review, prove_my_change and
     * explain_my_change), so editing its description changes all three. It leaves required at its
     * default, whereas the target and error arguments below set it to true. fix_review's template
     * puts different text after the bar than the other two do.
     */
    private val range = McpPromptArgument(
        name = "range",
        description = "The change, as base..head (main..feature, HEAD..WORKTREE). " +
            "Leave out for the range open in WTFCode's Code Review.",
    )

    /**
     * The steps are: read the comments, judge each one, check callers and impact before touching a
     * shared function, run the covering tests, then report one line per comment id. The closing
     * line leaves posting and confirming requirements to the person.
     */
    private val fixTheReview = McpPrompt(
        name = "fix_review",
        title = "Fix the review",
        description = "Fix what the reviewer left in WTFCode's Code Review: their comments, " +
            "the AI review's they approved, and the requirements not met.",
        arguments = listOf(range),
        template = "Fix what the reviewer left in WTFCode's Code Review for {{range|the range " +
            "open in Code Review}}.\n\n" +
            "1. Read the comments with wtfcode's review_comments (give base and head from the " +
            "range when one was named). Each has its file and lines, who raised it, and for a " +
            "claimed break its evidence: the trigger, what should happen and what does, how to " +
            "prove it.\n" +
            "2. For each comment, open the lines it names and judge it. If it is right, fix it " +
            "in the smallest change that does. If you think it is wrong, change nothing and say " +
            "why, with the lines that show it.\n" +
            "3. Before changing a function others call, check who calls it (find_references) " +
            "and what the change reaches (describe_impact).\n" +
            "4. Run the tests that cover what you touched (find_tests names them). If a " +
            "comment came with evidence, make its trigger a test when you can.\n" +
            "5. Report one line per comment id: fixed (and how), or not changed (and why). " +
            "Then say the person can press Review again in WTFCode.\n\n" +
            "Do not post to GitHub, and do not confirm requirements: those are the person's.",
    )

    /**
     * The requirement fields in step 2 (when, before, after, check) are named only in this text.
     * Its wording after the bar matches explain_my_change's.
     */
    private val proveTheChange = McpPrompt(
        name = "prove_my_change",
        title = "Prove my change",
        description = "Say what your change must do as requirements WTFCode's review judges " +
            "it against, then check each one.",
        arguments = listOf(range),
        template = "Prove what the change {{range|you just made}} does.\n\n" +
            "1. Read it with wtfcode's read_change (its review cases), and read_code where a " +
            "case needs the code.\n" +
            "2. Write what it must do with propose_requirements: one behavior each, with " +
            "when (concrete), before (what the code did; empty for something new), after " +
            "(a result a person can see) and check (a command or a test). Add a kept " +
            "requirement for the behavior next to the change that must not move. Fix what " +
            "the answer flags and propose again with the whole list.\n" +
            "3. Run each check you can. Report per requirement id: passed, failed (with " +
            "what you saw), or not reached (and why).\n\n" +
            "The person confirms the requirements in WTFCode's Code Review; you cannot, and " +
            "must not say they are confirmed.",
    )

    /**
     * This is the only prompt whose argument is a symbol or file rather than a range. Its steps go
     * from finding the target, to callers and impact, to tests, then to a summary before any edit.
     */
    private val beforeYouEdit = McpPrompt(
        name = "before_you_edit",
        title = "Before you edit",
        description = "Before changing a function, class or file: who depends on it, what a " +
            "change reaches, and the tests to run.",
        arguments = listOf(
            McpPromptArgument(
                name = "target",
                description = "The function, class or file you are about to change.",
                required = true,
            ),
        ),
        template = "Before changing {{target}}, find out what depends on it, with WTFCode's " +
            "index rather than grep.\n\n" +
            "1. Find it (find_symbol, or search_code for a file) and read it (read_code with " +
            "its symbol_id).\n" +
            "2. Who calls it and what it calls: find_references. What a change to it reaches, " +
            "up to three calls away: describe_impact.\n" +
            "3. Which tests exercise it: find_tests.\n" +
            "4. Say the blast radius in a few lines: the callers that would see a change, the " +
            "modules it crosses, and the tests to run after. Then make the change, keeping " +
            "those callers working.",
    )

    /**
     * Step 3 tells the model to hedge with "may" where a call is only a static possibility.
     */
    private val explainTheChange = McpPrompt(
        name = "explain_my_change",
        title = "Explain my change",
        description = "Explain a change for the person reviewing it: what it intends, what it " +
            "reaches, its risks and its tests.",
        arguments = listOf(range),
        template = "Explain the change {{range|you just made}} for the person who will " +
            "review it.\n\n" +
            "1. Read it with wtfcode's read_change, and what it reaches with describe_impact.\n" +
            "2. Write, briefly: what it is for (one sentence); what it changes, in the order a " +
            "reviewer should read it, each with file:line; what it reaches beyond the files " +
            "changed; the risks (behavior that moved, a caller that may break, a case not " +
            "covered); and the tests that cover it (find_tests) and the ones missing.\n" +
            "3. Say only what the code shows. Where a call is a static possibility rather " +
            "than a certainty, say \"may\".",
    )

    /**
     * The error argument is placed whole between blank lines in the template, so a long stack
     * trace lengthens the prompt.
     */
    private val investigateTheError = McpPrompt(
        name = "investigate_error",
        title = "Investigate an error",
        description = "Find the cause of an error from its message or stack trace, with the " +
            "evidence, then the fix.",
        arguments = listOf(
            McpPromptArgument(
                name = "error",
                description = "The error message or stack trace.",
                required = true,
            ),
        ),
        template = "Find the cause of this error:\n\n{{error}}\n\n" +
            "1. Find where it is raised: the frames of the stack trace, or search_code and " +
            "find_symbol for the message's words.\n" +
            "2. Find the paths that reach it: find_references on the function that raises it, " +
            "connection_path from an entry point when one is clear.\n" +
            "3. Check what changed near it: read_change on the recent change.\n" +
            "4. Say the cause with its evidence (file:line, the value or the call that makes " +
            "it happen), then the fix. If you cannot tell from the code, say what to log or " +
            "run to find out.",
    )

    /**
     * This is declared after all five prompts because object properties initialise in order, and
     * placing it above them would fill the list with nulls. A new prompt is offered only once it
     * is added here, and this order is the order all() returns.
     */
    private val allPrompts: List<McpPrompt> =
        listOf(fixTheReview, proveTheChange, beforeYouEdit, explainTheChange, investigateTheError)

    /**
     * Returns the same read-only list on every call, not a fresh copy.
     */
    fun all(): List<McpPrompt> = allPrompts
}
