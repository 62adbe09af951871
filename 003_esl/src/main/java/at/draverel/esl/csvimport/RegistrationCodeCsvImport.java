/*
 * Reads the first column of each CSV row as either a bare label id or a full registration code and
 * collects the results; other columns are ignored.
 */
package at.draverel.esl.csvimport;

import at.draverel.esl.core.LabelId;
import at.draverel.esl.core.security.RegistrationCode;
import at.draverel.toolkit.xml.SerializeException;

import java.util.ArrayList;
import java.util.List;

public class RegistrationCodeCsvImport extends CsvImport<RegistrationCode> {

    @Override
    protected List<RegistrationCode> importRecords(List<String[]> records) throws SerializeException {

        List<RegistrationCode> registrationCodes = new ArrayList<RegistrationCode>(records.size());

        for (String[] record : records) {

            String code = record[0];

            RegistrationCode registrationCode = parseCode(code);

            registrationCodes.add(registrationCode);
        }

        return registrationCodes;
    }

    private RegistrationCode parseCode(String code) throws SerializeException {
        // a plain label id without PIN
        if (code.length() == 8) {
            LabelId labelId = LabelId.fromString(code);
            return new RegistrationCode(labelId, null);
        } else {
            return RegistrationCode.fromBase58(code);
        }
    }
}
