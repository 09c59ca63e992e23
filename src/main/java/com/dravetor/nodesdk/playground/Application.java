/*
 * Builds one SquaresNode with dag, node and user ids all set to 1, wires it to an in-place
 * launcher, a tracker built on a local-only in-place strategy and a reporter, then runs launch,
 * track and report in that order.
 */
package com.dravetor.nodesdk.playground;

import com.dravetor.nodesdk.launcher.InPlaceLauncher;
import com.dravetor.nodesdk.reporter.ReporterImpl;
import com.dravetor.nodesdk.tracker.TrackerImpl;
import com.dravetor.nodesdk.tracker.trackingsettings.TrackingSettings;
import com.dravetor.nodesdk.tracker.trackingstrategy.InPlaceTrackingStrategy;

public class Application {

    /**
     * Does the host's part for one in-place node: sets its launcher, tracker and reporter, then
     * launches, tracks and reports it.
     */
    public static void main(String[] args) throws Exception {
        SquaresNode node = new SquaresNode();
        node.setDagId(1);
        node.setNodeId(1);
        node.setUserId(1);

        // The settings reach the tracker only through the strategy passed to its constructor, so
        // they must be set on the strategy before the tracker is built.
        TrackingSettings settings = new TrackingSettings();
        settings.setLocalOnly(true);
        InPlaceTrackingStrategy strategy = new InPlaceTrackingStrategy();
        strategy.setTrackingSettings(settings);

        node.setLauncher(new InPlaceLauncher());
        node.setTracker(new TrackerImpl(strategy));
        node.setReporter(new ReporterImpl());
        node.launch();
        node.track();
        node.report();
    }
}
