package portal.domain.cve;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.Cache;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;

/**
 * Implementation of CveLookup that lazily loads files with json cve data
 */
@Service
public class FsNvdCveLookup implements CveLookup {

    private static final Logger LOG = LoggerFactory.getLogger(FsNvdCveLookup.class);

    /**
     * Filled as path, separator, prefix, year and extension. For example, location "/data" and
     * year 2019 give "/data/nvdcve-1.1-2019.json" on Unix.
     */
    private static final String CVE_FILE_PATH = "%s%s%s%d.%s";
    private static final String FILE_PREFIX = "nvdcve-1.1-";
    private static final String FILE_TYPE = "json";

    @Autowired
    private ResourceLoader resourceLoader;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private Cache cveLookupCache;

    @Value("${portal.cve.database.location}")
    private String cveDatabasePath;

    @PostConstruct
    void logDatabasePath() {
        LOG.info("FsNvdCveLookup initialised with database at: " + cveDatabasePath);
    }

    @Override
    public Optional<Cve> findCveByName(String input) {
        // The name is upper-cased before matching, so only file keys in upper case can be found.
        var cveName = input.toUpperCase();
        // Input shorter than 8 characters or with a non-numeric year throws rather than returning
        // empty.
        var year = getCveYearFileFromCve(cveName);

        // The cache holds one parsed map per year, so each file is read once while the entry
        // lasts.
        var cacheEntry = cveLookupCache.get(year);
        if (cacheEntry != null) {
            // This unchecked cast relies on this cache only ever holding Map<String, Cve> values
            // under year keys.
            return Optional.ofNullable(((Map<String, Cve>) cacheEntry.get()).get(cveName));
        } else {
            var cveMap = loadYearFile(year);
            if (cveMap == null) {
                return Optional.empty();
            }
            // Failed loads return before this put, so a missing or broken file is read again on
            // every lookup.
            cveLookupCache.put(year, cveMap);
            return Optional.ofNullable(cveMap.get(cveName));
        }
    }

    /**
     * Get the year of the data file that holds the given CVE. The year is taken from the CVE name; years before 2002
     * map to the 2002 file.
     *
     * @param cve the cve to get the file year for
     * @return the year of the data file for the cve
     */
    int getCveYearFileFromCve(String cve) {
        // Characters 4 to 7 hold the year. For example, "CVE-1999-0001" gives 1999, which maps to
        // 2002.
        var year = Integer.parseInt(cve.substring(4, 8));
        // CVEs from before 2002 are all in the 2002 file
        return Math.max(2002, year);
    }

    /**
     * Load and parse the given year's file and return a map of CVEs by name
     *
     * @param year the year to load
     * @return the Map of CVEs by name, or null when the file cannot be read or parsed
     */
    private Map<String, Cve> loadYearFile(int year) {
        LOG.debug("Loading CVE database for year " + year);
        Map<String, Cve> cveMap = new HashMap<>();

        try {
            // Read file contents
            var filePath = String.format(CVE_FILE_PATH, cveDatabasePath, File.separator, FILE_PREFIX, year, FILE_TYPE);
            var resource = resourceLoader.getResource(filePath);
            // If CVE_Items is absent, "at" yields a missing node and the loop below runs zero
            // times. The result is an empty map, which is cached.
            var jsonArray = objectMapper.readTree(resource.getInputStream()).at("/CVE_Items");

            // Process each CVE in the file
            for (JsonNode element: jsonArray) {
                // Parse core data
                var cveName = element.at("/cve/CVE_data_meta/ID").textValue();
                var cve = new Cve(cveName);

                // Parse CVSS v2 data (if present)
                var cvss2Node = element.at("/impact/baseMetricV2/cvssV2/baseScore");
                // "at" returns a missing node rather than null when the path is absent, so the
                // isMissingNode check does the real work.
                if (cvss2Node != null && !cvss2Node.isMissingNode()) {
                    var cvss2Score = cvss2Node.floatValue();
                    cve.setCvssV2(Optional.of(new Cvss(cvss2Score, Cvss2Severity.fromCvssScore(cvss2Score))));
                }

                // Parse CVSS v3 data (if present)
                var cvss3Node = element.at("/impact/baseMetricV3/cvssV3/baseScore");
                if (cvss3Node != null && !cvss3Node.isMissingNode()) {
                    var cvss3Score = cvss3Node.floatValue();
                    cve.setCvssV3(Optional.of(new Cvss(cvss3Score, Cvss3Severity.fromCvssScore(cvss3Score))));
                }

                // Store the CVE we've found
                cveMap.put(cveName, cve);
            }
        } catch (Exception ex) {
            // Any failure, even in one entry, discards the whole year. Returning null keeps it out
            // of the cache.
            LOG.error("Error loading CVE database for year: " + year, ex);
            return null;
        }

        return cveMap;
    }

}
