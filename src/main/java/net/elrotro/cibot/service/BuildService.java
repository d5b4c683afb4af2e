/*
 * Builds a per-library test results report that compares the stored test-case states of a head
 * commit against a base commit, and posts or updates it as a GitHub pull request comment.
 * postUpdate pairs each head ArtifactVariant with a base variant, either by exact notation or by a
 * fuzzy module/group match. compareCases then tallies the state changes into a CaseComparison.
 * That record feeds the text summary from buildComparisonSummary and also the file predicates that
 * buildGistsFor uses to export filtered archives, which DiffService turns into gist links. The
 * result is an HTML table of Markdown cells, which is also returned in the API response.
 */
package net.elrotro.cibot.service;

import com.google.common.collect.Sets;

import io.codechicken.diffpatch.util.archiver.ArchiveFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import net.covers1624.quack.collection.ColUtils;
import net.covers1624.quack.collection.FastStream;
import net.covers1624.quack.maven.MavenNotation;
import net.elrotro.cibot.CIBotProperties;
import net.elrotro.cibot.data.ApiResponse;
import net.elrotro.cibot.entity.ArtifactVariant;
import net.elrotro.cibot.entity.PullRequest;
import net.elrotro.cibot.repo.ArtifactVariantRepo;
import net.elrotro.cibot.repo.PullRequestRepo;
import net.elrotro.cibot.util.TestCaseState;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import static net.elrotro.cibot.util.TestCaseState.NUM_STATES;

@Service
public class BuildService {

    /**
     * Square emoji that prefix the improved (green) and regressed (red) counts in the summary
     * column.
     */
    private static final String GS = "\uD83D\uDFE9"; //🟩 
    private static final String RS = "\uD83D\uDFE5"; //🟥
    private static final Logger LOGGER = LogManager.getLogger();

    private final CIBotProperties properties;
    private final ArtifactVariantRepo variantRepo;
    private final PullRequestRepo prRepo;
    private final ArtifactService artifactService;
    private final DiffService diffService;
    private final GitHubService githubService;

    public BuildService(CIBotProperties properties, ArtifactVariantRepo variantRepo, PullRequestRepo prRepo, ArtifactService artifactService, DiffService diffService, GitHubService githubService) {
        this.properties = properties;
        this.variantRepo = variantRepo;
        this.prRepo = prRepo;
        this.artifactService = artifactService;
        this.diffService = diffService;
        this.githubService = githubService;
    }

    /**
     * Builds the report for every variant recorded under headCommit and returns it. A prId of -1
     * skips GitHub entirely; otherwise the PR's comment is created on the first call and edited on
     * later ones. apiKey is only passed through to GitHubService.
     */
    public ResponseEntity<ApiResponse> postUpdate(String baseCommit, String headCommit, long prId, String apiKey) throws IOException {
        LOGGER.info("Handling post update for {} and {}. PR {}", baseCommit, headCommit, prId);
        List<String> summary = new LinkedList<>();
        summary.add("## Test Results");

        // The table header is written up front, but the table only goes into the summary if at
        // least one row is emitted, which foundAny tracks.
        List<String> table = new LinkedList<>();
        {
            table.add("<table>");
            table.add("<tr>");
            table.add("<td>Libraries</td>");
            table.add("<td>Summary</td>");
            table.add("<td>Improved</td>");
            table.add("<td>Regressed</td>");
            table.add("<td>Changed</td>");
            table.add("</tr>");
        }
        boolean foundAny = false;

        for (ArtifactVariant headVariant : variantRepo.findAllByCommit(headCommit)) {
            String notationString = headVariant.getNotation();
            MavenNotation notation = MavenNotation.parse(notationString);

            LOGGER.info("Processing {}", notation);
            // Exact match: the same notation string recorded against the base commit.
            ArtifactVariant baseVariant = variantRepo.findByNotationAndCommit(notationString, baseCommit);
            boolean fuzzy = false;
            if (baseVariant == null) {
                // There is not an exact match in the base commit, lets do some guess work!
                List<ArtifactVariant> allVariants = variantRepo.findAllByCommit(baseCommit);
                // Fallback: a base variant that fuzzyMatchNotation accepts. When none is found,
                // the head variant gets no row and is only logged.
                baseVariant = FastStream.of(allVariants)
                                        .filter(e -> fuzzyMatchNotation(notation, MavenNotation.parse(e.getNotation())))
                                        .onlyOrDefault();
                if (baseVariant == null) {
                    LOGGER.warn("Did not find matching base notation for {} in {}", notationString, FastStream.of(allVariants).map(ArtifactVariant::getNotation).toList());
                    continue;
                }
                LOGGER.info(" Fuzzy matched {} for the base variant", baseVariant.getNotation());
                fuzzy = true;
            }

            CaseComparison comparison = compareCases(baseVariant, headVariant);

            // Diffs are suppressed only for net.minecraft artifacts that were fuzzy matched; every
            // other row gets gist links.
            boolean showDiffs = !notation.group.equals("net.minecraft") || !fuzzy;

            table.add("<tr>");
            // A fuzzy match shows both names, e.g. "`a:1` -> `a:2`", so the reader sees which base
            // artifact was compared.
            if (fuzzy) {
                MavenNotation baseNotation = MavenNotation.parse(baseVariant.getNotation());
                emitTableCell(table, "`" + toDisplayName(baseNotation) + "` -> `" + toDisplayName(notation) + "`");
            } else {
                emitTableCell(table, "`" + toDisplayName(notation) + "`");
            }
            emitTableCell(table, buildComparisonSummary(comparison));
            LOGGER.info("Building Improved gists..");
            // Each gist column passes a CaseComparison predicate, so only files of improved,
            // regressed or remaining cases are diffed. The description carries the notation and
            // both commits.
            emitTableCell(table, showDiffs ? buildGistsFor(baseVariant, headVariant, comparison::fileImproved, notationString + " Improved Diff " + baseCommit + " -> " + headCommit) : "");
            LOGGER.info("Building Regressed gists..");
            emitTableCell(table, showDiffs ? buildGistsFor(baseVariant, headVariant, comparison::fileRegressed, notationString + " Regressed Diff " + baseCommit + " -> " + headCommit) : "");
            LOGGER.info("Building Changes gists..");
            emitTableCell(table, showDiffs ? buildGistsFor(baseVariant, headVariant, comparison::fileChanged, notationString + " Diff " + baseCommit + " -> " + headCommit) : "");
            table.add("</tr>");
            foundAny = true;
        }
        table.add("</table>");
        if (foundAny) {
            summary.addAll(table);
        } else {
            summary.add("No files exist for comparison :(");
        }
        summary.add("");
        summary.add("Results for commit " + formatCommitLink(headCommit) + ". ± Comparison against base commit " + formatCommitLink(baseCommit));

        // -1 marks a request that is not tied to a pull request.
        if (prId != -1) {
            PullRequest pr = prRepo.findById(prId);
            // A PullRequest is created and saved the first time it is seen, so that the comment id
            // can be stored against it.
            if (pr == null) {
                pr = new PullRequest(prId);
                prRepo.save(pr);
            }

            // A comment id of -1 means nothing has been posted for this PR yet. The id returned by
            // addComment is saved so later calls edit that same comment instead of adding new
            // ones.
            if (pr.getCommentId() == -1) {
                LOGGER.info("Posting Github comment..");
                pr.setCommentId(githubService.addComment(prId, apiKey, String.join("\n", summary)));
                prRepo.save(pr);
            } else {
                LOGGER.info("Updating Github comment..");
                githubService.updateComment(pr.getCommentId(), apiKey, String.join("\n", summary));
            }
        }

        LOGGER.info("\n" + String.join("\n", summary));

        return ApiResponse.ok(String.join("\n", summary));
    }

    /**
     * Renders "module:version" and drops the group, except that the net.minecraft group adds a
     * "mc_" prefix. E.g. module client, version 1.0 gives "mc_client:1.0".
     */
    private static String toDisplayName(MavenNotation notation) {
        String displayName = notation.module + ":" + notation.version;
        if (!notation.group.equals("net.minecraft")) return displayName;
        return "mc_" + displayName;
    }

    /**
     * Modules must be equal, and the groups must be equal or the base group must be
     * "net.covers1624.j8libs." followed by the head module. E.g. head group x, module foo matches
     * base group net.covers1624.j8libs.foo, module foo.
     */
    private static boolean fuzzyMatchNotation(MavenNotation headNotation, MavenNotation baseNotation) {
        return headNotation.module.equals(baseNotation.module) && (headNotation.group.equals(baseNotation.group) || baseNotation.group.equals("net.covers1624.j8libs." + headNotation.module));
    }

    private static void emitTableCell(List<String> table, String cellContent) {
        emitTableCell(table, List.of(cellContent));
    }

    /**
     * A cell whose lines are all empty collapses to an empty td. Otherwise the content is
     * surrounded by blank lines so GitHub's Markdown renderer processes the backticks, fenced
     * blocks and links inside the HTML cell.
     */
    private static void emitTableCell(List<String> table, List<String> cellContent) {
        if (ColUtils.allMatch(cellContent, String::isEmpty)) {
            table.add("<td></td>");
        } else {
            table.add("<td>");
            table.add("");
            table.addAll(cellContent);
            table.add("");
            table.add("</td>");
        }
    }

    /**
     * Formats a given commit into a github link.
     *
     * @param commit The commit.
     * @return The link.
     */
    private String formatCommitLink(String commit) {
        // StringUtils.substring keeps commits shorter than 8 characters whole. The shortened hash
        // is used in both the link text and the URL.
        commit = StringUtils.substring(commit, 0, 8);
        return "[`" + commit + "`](https://github.com/" + properties.getGithubOwner() + "/" + properties.getGithubRepo() + "/commit/" + commit + ")";
    }

    /**
     * Compare two different {@link ArtifactVariant}s test findings.
     *
     * @param base The base variant.
     * @param head The head variant.
     * @return The comparison of findings.
     */
    private CaseComparison compareCases(ArtifactVariant base, ArtifactVariant head) {
        LOGGER.info("Comparing cases..");
        // Copies of each variant's case map, keyed by case name. Every tally below is an array
        // indexed by TestCaseState ordinal.
        Map<String, TestCaseState> baseCases = new HashMap<>(base.getCases());
        Map<String, TestCaseState> headCases = new HashMap<>(head.getCases());

        // numCases counts head cases per state, whatever their base state was.
        int[] numCases = new int[NUM_STATES];
        for (TestCaseState value : headCases.values()) {
            numCases[value.ordinal()]++;
        }
        // Set views: addedKeys are the cases only in head, and removedKeys are the cases only in
        // base.
        Sets.SetView<String> addedKeys = Sets.difference(headCases.keySet(), baseCases.keySet());
        Sets.SetView<String> removedKeys = Sets.difference(baseCases.keySet(), headCases.keySet());

        // addedTotal and removedTotal count cases entering and leaving each state, whether by a
        // state change, an addition or a removal.
        int[] addedTotal = new int[NUM_STATES];
        int[] removedTotal = new int[NUM_STATES];

        int[] improvedStats = new int[NUM_STATES];
        int[] regressedStats = new int[NUM_STATES];
        int[] newStats = new int[NUM_STATES];
        int[] removedStats = new int[NUM_STATES];

        Set<String> improvedCases = new HashSet<>();
        Set<String> regressedCases = new HashSet<>();

        // For cases present in both commits, a higher head ordinal counts as improved and a lower
        // one as regressed, both filed under the head state. E.g. base ordinal 1 to head ordinal 3
        // increments removedTotal[1], addedTotal[3] and improvedStats[3]. Unchanged cases add
        // nothing.
        for (String name : Sets.intersection(baseCases.keySet(), headCases.keySet())) {
            TestCaseState bState = baseCases.get(name);
            TestCaseState hState = headCases.get(name);
            if (bState == hState) continue;

            removedTotal[bState.ordinal()]++;
            addedTotal[hState.ordinal()]++;
            if (hState.ordinal() > bState.ordinal()) {
                improvedStats[hState.ordinal()]++;
                improvedCases.add(name);
            } else {
                regressedStats[hState.ordinal()]++;
                regressedCases.add(name);
            }
        }

        // New cases are counted only under their head state, and removed cases only under their
        // base state.
        for (String name : addedKeys) {
            TestCaseState state = headCases.get(name);
            newStats[state.ordinal()]++;
            addedTotal[state.ordinal()]++;
        }
        for (String name : removedKeys) {
            TestCaseState state = baseCases.get(name);
            removedStats[state.ordinal()]++;
            removedTotal[state.ordinal()]++;
        }

        return new CaseComparison(numCases, addedKeys.size(), removedKeys.size(), addedTotal, removedTotal, improvedStats, regressedStats, newStats, removedStats, improvedCases, regressedCases);
    }

    /**
     * Returns a fenced code block holding an optional "N new M removed" line and then one aligned
     * row per state, or an empty list when there is nothing to report.
     */
    private List<String> buildComparisonSummary(CaseComparison comp) {
        List<String> lines = new LinkedList<>();
        lines.add("```");

        String addedRemoved = "";
        if (comp.newCases > 0) {
            addedRemoved = comp.newCases + " new";
        }
        if (comp.removedCases > 0) {
            if (!addedRemoved.isEmpty()) addedRemoved += " ";
            addedRemoved += comp.removedCases + " removed";
        }
        if (!addedRemoved.isEmpty()) {
            lines.add(addedRemoved);
        }

        // Rows run from the highest ordinal down, so the states that compareCases treats as better
        // come first. A state is skipped when it has no head cases and no case left it.
        List<String[]> rows = new ArrayList<>(NUM_STATES);
        for (int i = NUM_STATES - 1; i >= 0; i--) {
            if (comp.numCases[i] == 0 && comp.removedTotal[i] == 0) continue;
            String summary = "";
            if (comp.improvedStats[i] > 0) {
                summary = GS + " " + comp.improvedStats[i] + " improved";
            }
            if (comp.regressedStats[i] > 0) {
                if (!summary.isEmpty()) {
                    summary += " ";
                }
                summary += RS + " " + comp.regressedStats[i] + " regressed";
            }
            if (comp.newStats[i] > 0) {
                if (!summary.isEmpty()) {
                    summary += " ";
                }
                summary += comp.newStats[i] + " new";
            }
            if (comp.removedStats[i] > 0) {
                if (!summary.isEmpty()) {
                    summary += " ";
                }
                summary += comp.removedStats[i] + " removed";
            }

            // Columns are the state name, ": count", "(+added -removed)" or blank when neither
            // happened, and the improved/regressed/new/removed breakdown. E.g. a state with 5 head
            // cases, 2 entering and 1 leaving gives ": 5" and "(+2 -1)".
            String[] row = new String[]{
                    TestCaseState.values()[i].humanName,
                    ": " + comp.numCases[i],
                    comp.addedTotal[i] == 0 && comp.removedTotal[i] == 0 ?
                    "" :
                    "(+" + comp.addedTotal[i] + " -" + comp.removedTotal[i] + ")",
                    summary
            };
            rows.add(row);
        }
        // With no rows, a lone opening fence means there is nothing to show, so an empty list is
        // returned. Otherwise the fence is closed around the new/removed line.
        if (rows.isEmpty()) {
            if (lines.size() == 1) {
                return List.of();
            } else {
                lines.add("```");
                return lines;
            }
        }

        // Calculate column maxes.
        int[] cMax = new int[4];
        // Finds the widest string per column, which is used to pad every row to the same width.
        for (String[] row : rows) {
            for (int i = 0; i < 4; i++) {
                cMax[i] = Math.max(cMax[i], row[i].length());
            }
        }

        // Mash into a table
        for (String[] row : rows) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < row.length; i++) {
                // Separator spaces go only before the third and fourth columns, so the name column
                // is followed directly by ": count".
                if (i > 1) {
                    line.append(" ");
                }
                line.append(StringUtils.rightPad(row[i], cMax[i]));
            }
            lines.add(line.toString());
        }

        lines.add("```");
        return lines;
    }

    /**
     * Builds up to four gist links per cell, one per file kind: Java sources (java), javac logs
     * (javac), semantic diffs (sem) and class diffs (rt). Each filter is the comparison predicate
     * ANDed with a suffix test. Null links are dropped and the rest are joined with "/", e.g.
     * "[java](url)/[rt](url)".
     */
    private String buildGistsFor(ArtifactVariant baseVariant, ArtifactVariant headVariant, Predicate<String> filter, String desc) throws IOException {
        return FastStream.of(
                                 buildGistFor(baseVariant, headVariant, filter.and(e -> e.endsWith(".java")), desc, "java"),
                                 buildGistFor(baseVariant, headVariant, filter.and(e -> e.endsWith(".java.javac_log")), desc, "javac"),
                                 buildGistFor(baseVariant, headVariant, filter.and(e -> e.endsWith(".semantic.diff")), desc, "sem"),
                                 buildGistFor(baseVariant, headVariant, filter.and(e -> e.endsWith(".class.diff")), desc, "rt")
                         )
                         .filter(Objects::nonNull)
                         .join("/");
    }

    /**
     * Exports both variants as TAR archives restricted by filter and asks DiffService for their
     * diff. Returns a Markdown link labelled name, or null when the resulting Diff carries no
     * gist.
     */
    @Nullable
    private String buildGistFor(ArtifactVariant baseVariant, ArtifactVariant headVariant, Predicate<String> filter, String desc, String name) throws IOException {
        String gist = diffService.getDiff(
                artifactService.exportVariant(baseVariant, ArchiveFormat.TAR, filter),
                artifactService.exportVariant(headVariant, ArchiveFormat.TAR, filter),
                desc
                                         )
                                 .getGist();
        if (gist == null) {
            return null;
        }

        return "[" + name + "](" + gist + ")";
    }

    /**
     * Compare result between two builds.
     *
     * @param numCases          Number of head cases, split by result.
     * @param newCases          Number of new HEAD cases introduced.
     * @param removedCases      Number of BASE cases removed.
     * @param addedTotal        Number of new HEAD cases, split by new result.
     * @param removedTotal      Number of old BASE cases removed, split by old result.
     * @param improvedStats     Number of improved cases, split by new result.
     * @param regressedStats    Number of regressed cases, split by new result.
     * @param newStats          Number of new cases, split by new result.
     * @param removedStats      Number of removed cases, split by old result.
     * @param improvedCases     The actual names of the improved cases.
     * @param regressedCases    The actual names of the regressed cases.
     */
    private record CaseComparison(int[] numCases, int newCases, int removedCases, int[] addedTotal, int[] removedTotal, int[] improvedStats, int[] regressedStats, int[] newStats, int[] removedStats, Set<String> improvedCases, Set<String> regressedCases) {

        /**
         * Files are matched to cases by stripping one known extension, so every artifact of a case
         * shares that case's improved or regressed status.
         */
        public boolean fileImproved(String fileName) {
            return improvedCases.contains(stripKnownExtension(fileName));
        }

        public boolean fileRegressed(String fileName) {
            return regressedCases.contains(stripKnownExtension(fileName));
        }

        /**
         * Covers everything not improved or regressed, including files of unchanged, new and
         * removed cases and files whose stripped name matches no case.
         */
        public boolean fileChanged(String fileName) {
            return !fileImproved(fileName) && !fileRegressed(fileName);
        }

        /**
         * Strips the first matching suffix in list order. ".java" does not match javac log names
         * because those end in "_log". E.g. "a/B.java.javac_log" becomes "a/B"; names without a
         * known suffix are returned unchanged.
         */
        private static String stripKnownExtension(String fName) {
            for (String suffix : List.of(
                    ".java",
                    ".ast",
                    ".java.javac_log",
                    ".semantic.diff",
                    ".class.diff"
                                        )) {
                if (fName.endsWith(suffix)) {
                    return fName.substring(0, fName.length() - suffix.length());
                }
            }
            return fName;
        }
    }
}
