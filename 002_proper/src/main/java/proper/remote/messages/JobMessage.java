package proper.remote.messages;

import proper.remote.Job;

/**
 * A message carrying a job line. The run is the part of the job data after
 * the first separator (";"), e.g. an additional "get_file &lt;path&gt;".
 *
 * @see Job
 */
public class JobMessage extends Message {

  /** the element holding the job data. */
  public static final String JOB = "job";

  /**
   * initializes the message with type, address and payload of the given one.
   *
   * @param msg  the message to take the data from
   */
  public JobMessage(Message msg) {
    super(msg);
  }

  /**
   * returns the job data, null if none.
   */
  public String getJobData() {
    return getValue(JOB);
  }

  /**
   * sets the job data.
   *
   * @param data  the job line
   */
  public void setJobData(String data) {
    setValue(JOB, data);
  }

  /**
   * returns the part of the job data after the first separator, "" if none.
   */
  public String getRun() {
    String data = getJobData();

    if ((data == null) || (data.indexOf(Job.SEPARATOR) == -1))
      return "";
    else
      return data.substring(data.indexOf(Job.SEPARATOR) + Job.SEPARATOR.length());
  }

  /**
   * replaces the part of the job data after the first separator.
   *
   * @param run  the new run
   */
  public void setRun(String run) {
    String data = getJobData();

    if (data == null)
      data = "";
    else if (data.indexOf(Job.SEPARATOR) > -1)
      data = data.substring(0, data.indexOf(Job.SEPARATOR));
    setJobData(data + Job.SEPARATOR + run);
  }
}
