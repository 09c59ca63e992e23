/*
 * Reads the accumulator JSON for a data file whose path must be a URI with a scheme
 * DataProviderPicker accepts. A missing file yields null rather than an error; an existing one is
 * read through a fresh Trailer, whose init must run before the accumulator info is read.
 */
package com.dravetor.nodesdk.util;

import com.dravetor.nodesdk.trailer.Trailer;
import com.dravetor.nodesdk.trailer.impl.TrailerImpl;
import com.dravetor.prophet.common.storage.DataProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOUtils {

  private static final Logger logger = LoggerFactory.getLogger(IOUtils.class);

  public static String readAccumulatorJsonFile(String dataFilePath) throws Exception {
    DataProvider provider = DataProviderPicker.pickupDataProvider(dataFilePath);
    if (!provider.exists(dataFilePath)) {
      logger.info("Accumulation json is not ready, json file doesn't exist");
      return null;
    } else {
      Trailer trailer = new TrailerImpl();
      trailer.init(dataFilePath);
      return trailer.getAccumulatorInfoAsString();
    }
  }
}
