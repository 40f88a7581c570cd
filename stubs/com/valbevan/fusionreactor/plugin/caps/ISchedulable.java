// Stand-in for the monitoring host's capability of a plugin that it polls on a schedule.
package com.valbevan.fusionreactor.plugin.caps;

public interface ISchedulable {
    long getPollIntervalMilliseconds();

    boolean poll(long serialNumber);

    short getScheduleStrategy();
}
