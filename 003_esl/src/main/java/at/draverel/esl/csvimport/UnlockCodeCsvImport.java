/*
 * Reads the first column of each CSV row as a 30-character unlock code. Unlike the registration
 * code import, there is no bare label id fallback, so every value must pass the length, checksum
 * and padding checks in UnlockCode.fromBase58.
 */
package at.draverel.esl.csvimport;

import at.draverel.esl.core.security.UnlockCode;
import at.draverel.toolkit.xml.SerializeException;

import java.util.ArrayList;
import java.util.List;

public class UnlockCodeCsvImport extends CsvImport<UnlockCode> {

    @Override
    protected List<UnlockCode> importRecords(List<String[]> records) throws SerializeException {

        List<UnlockCode> unlockCodes = new ArrayList<UnlockCode>(records.size());

        for (String[] record : records) {

            String code = record[0];

            UnlockCode unlockCode = parseCode(code);

            unlockCodes.add(unlockCode);
        }

        return unlockCodes;
    }

    private UnlockCode parseCode(String code) throws SerializeException {
        return UnlockCode.fromBase58(code);
    }
}
