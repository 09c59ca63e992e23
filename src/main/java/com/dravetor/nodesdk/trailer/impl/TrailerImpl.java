/*
 * Returns the newest non-blank line of an accumulator file. init must run first, to store the path
 * and the provider picked for its scheme. Each read fetches the whole text again, and a file with
 * no non-blank line gives null.
 */
package com.dravetor.nodesdk.trailer.impl;

import com.dravetor.nodesdk.trailer.Trailer;
import com.dravetor.nodesdk.util.DataProviderPicker;
import com.dravetor.prophet.common.storage.DataProvider;

public class TrailerImpl implements Trailer {
    private String path;
    private DataProvider provider;

    @Override
    public void init(String path) throws Exception {
        this.path = path;
        this.provider = DataProviderPicker.pickupDataProvider(path);
    }

    @Override
    public String getAccumulatorInfoAsString() throws Exception {
        // For "{\"n\":1}\n{\"n\":2}\n\n", split drops the trailing empty strings, so the scan from
        // the end returns {"n":2}.
        String[] lines = provider.readAllText(path).split("\n");
        for (int i = lines.length - 1; i >= 0; i--) {
            if (!lines[i].trim().isEmpty()) {
                return lines[i].trim();
            }
        }
        return null;
    }
}
