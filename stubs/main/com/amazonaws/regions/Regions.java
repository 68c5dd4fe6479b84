// Stand-in for the AWS SDK's Regions: the region FirmwareUpdater names (the SDK is not served here).
package com.amazonaws.regions;

public enum Regions {
    US_EAST_2
}
