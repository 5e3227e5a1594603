package com.evvalio.bpms.schedule;

import org.quartz.Job;

/** Stand-in of the host platform: a job its scheduler runs. */
public interface IJob extends Job {
}
