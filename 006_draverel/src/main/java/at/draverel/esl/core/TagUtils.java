package at.draverel.esl.core;

import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * Tags as one text: names separated by commas, e.g. "fruit,offer".
 */
public final class TagUtils {

    private TagUtils() {
    }

    /**
     * Splits the text at commas and trims each name; null or blank text gives no tags.
     */
    public static Set<String> parse(String tags) {
        Set<String> result = new TreeSet<String>();
        for (String tag : StringUtils.split(StringUtils.defaultString(tags), ",")) {
            if (StringUtils.isNotBlank(tag)) {
                result.add(tag.trim());
            }
        }
        return result;
    }

    public static String format(Set<String> tags) {
        return StringUtils.join(new TreeSet<String>(tags), ",");
    }
}
