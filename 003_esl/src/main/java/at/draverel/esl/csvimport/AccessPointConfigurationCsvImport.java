/*
 * Turns each CSV row of nine columns into an access point configuration, in the fixed order id,
 * address, port, SSL flag, host name, subnet mask, gateway, DNS and channel.
 */
package at.draverel.esl.csvimport;

import at.draverel.esl.core.WirelessChannel;
import at.draverel.esl.persistence.record.AccessPointConfiguration;
import at.draverel.toolkit.xml.SerializeException;

import java.util.ArrayList;
import java.util.List;

public class AccessPointConfigurationCsvImport extends CsvImport<AccessPointConfiguration> {

    @Override
    protected List<AccessPointConfiguration> importRecords(List<String[]> records) throws SerializeException {

        List<AccessPointConfiguration> configurationRecords = new ArrayList<>(records.size());

        for (String[] record : records) {
            AccessPointConfiguration configuration = new AccessPointConfiguration();

            // Id and port go through Integer.parseInt, so a non-numeric value throws
            // NumberFormatException, which the base class does not turn into a SerializeException.
            configuration.setAccessPointId(Integer.parseInt(record[0]));
            configuration.setAddress(record[1]);
            configuration.setPort(Integer.parseInt(record[2]));
            // Boolean.parseBoolean yields true only for "true" in any letter case; any other text
            // gives false.
            configuration.setSsl(Boolean.parseBoolean(record[3]));
            configuration.setHostName(record[4]);
            configuration.setSubnetMask(record[5]);
            configuration.setGateway(record[6]);
            configuration.setDns(record[7]);
            String channel = record[8];
            // An empty channel column leaves the channel unset.
            if ((channel != null) && (!channel.isEmpty())) {
                configuration.setChannel(WirelessChannel.fromString(record[8]));
            }

            configurationRecords.add(configuration);
        }

        return configurationRecords;
    }
}
