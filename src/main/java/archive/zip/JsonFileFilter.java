/*
 * Accepts file names by suffix, where the kind chosen at construction decides which suffix counts.
 */
package archive.zip;

import java.io.File;
import java.io.FilenameFilter;

public final class JsonFileFilter implements FilenameFilter {

    public final int kind;

    public JsonFileFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean accept(File dir, String name) {
        // Kinds 0, 1 and unknown values accept ".json", 2 accepts ".json.bak" and 3 ".json.part";
        // "a.json.bak" does not end in ".json", so kind 0 skips it.
        switch (kind) {
            case 0: return name.endsWith(".json");
            case 1: return name.endsWith(".json");
            case 2: return name.endsWith(".json.bak");
            case 3: return name.endsWith(".json.part");
            default: return name.endsWith(".json");
        }
    }
}
