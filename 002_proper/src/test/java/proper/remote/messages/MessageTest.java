/*
 * Checks that FileMessage, DataMessage and JobMessage survive being written with toString and
 * parsed back as a Message. The checks cover type, address, lines with XML special characters,
 * blank lines and tabs, filenames, and the run part of a job after its semicolon.
 */
package proper.remote.messages;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.Vector;

import org.junit.Test;

import proper.util.ProperVector;

public class MessageTest {

  private static Message readBack(Message msg) throws Exception {
    // the receiver reads the lines and joins them with "\n"
    return new Message(new StringReader(msg.toString() + "\n"));
  }

  @Test
  public void dataAndJobMessagesReadBackFromTheirText() throws Exception {
    Vector lines = new ProperVector();
    lines.add("a <b> & \"c\" 'd'");
    lines.add("");
    lines.add("  indented\tline  ");

    FileMessage file = new FileMessage(new Message("result", "127.0.0.1", 4711));
    file.setLines(lines);
    file.setFilename("log & more.txt");
    Message msg = readBack(file);
    assertEquals("result", msg.getType());
    assertEquals("127.0.0.1", msg.getIP());
    assertEquals(4711, msg.getPort());
    FileMessage fileBack = new FileMessage(msg);
    // The empty line, and the leading and trailing blanks and tab of the third line, come back
    // unchanged.
    assertEquals(lines, fileBack.getLines());
    assertEquals("log & more.txt", fileBack.getFilename());

    // a message without address (JobAdder) writes no null attribute
    DataMessage data = new DataMessage();
    data.setType("add_jobs");
    assertEquals(new ProperVector(), new DataMessage(readBack(data)).getLines());
    assertNull(readBack(data).getIP());

    JobMessage job = new JobMessage(new Message("job", null, 31415));
    job.setJobData("proper.remote.JobAdder -jobs \"a b\" -log x.log;get_file out.txt");
    JobMessage jobBack = new JobMessage(readBack(job));
    assertEquals(job.getJobData(), jobBack.getJobData());
    // getRun is the text after the semicolon of the job data.
    assertEquals("get_file out.txt", jobBack.getRun());
    jobBack.setRun("get_file other.txt");
    // setRun changes the run part that is written out, as the reread message shows.
    assertEquals("get_file other.txt", new JobMessage(readBack(jobBack)).getRun());
  }
}
