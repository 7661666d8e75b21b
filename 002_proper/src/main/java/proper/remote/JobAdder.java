/*
 * Command-line tool that reads a server address and a jobs file from its parameters and sends one
 * add_jobs message to a running JobServer. process builds the DataMessage, and sendToJobServer
 * resolves the address and sends the message through the Data sender. The boolean outcome is
 * printed and returned as the run result.
 */
package proper.remote;

import java.net.InetSocketAddress;

import proper.app.Application;
import proper.net.Data;
import proper.remote.messages.DataMessage;
import proper.remote.messages.Message;

public class JobAdder extends Application {

	private Data sender;

	public JobAdder(){
		super();

		sender = new Data();
	}

	protected void defineParameters(){
		super.defineParameters();

		addDefinition("server",      "the server to retrieve jobs from", true, "<hostname/IP>", false);
		addDefinition("server_port", "the port to bind to, default is 31415", true, "<int>", true);
		addDefinition("jobs",        "the file containing the jobs to send to the JobServer", true, "<filename>", false);
	}

	public void printDescription(){
		System.out.println("A little helper for adding Jobs to an already running JobServer.");
		System.out.println();
	}

	public String getServerHostName(){
		return cl.getValue("server");
	}

	public int getServerPort(){
		// Without server_port, JobServer.PORT is used, the same fallback JobClient uses.
		if (cl.exists("server_port"))
			return Integer.parseInt(cl.getValue("server_port"));
		else
			return JobServer.PORT;
	}

	private boolean sendToJobServer(Message msg){
		boolean      result;
		InetSocketAddress  addr;

		result = false;

		try{
			addr = new InetSocketAddress(getServerHostName(), getServerPort());
			// Any exception here, including an unresolvable host or a non-numeric server_port
			// parsed just above, is printed and yields false instead of escaping.
			result = sender.send(addr, msg.toString());
		}
		catch (Exception e){
			println(e);
		}

		return result;
	}

	protected boolean process() throws Exception{
		DataMessage msg;

		msg = new DataMessage();
		msg.setType("add_jobs");
		msg.setLines(cl.getValue("jobs"));

		boolean result = sendToJobServer(msg);

		if (result)
			println("Jobs from '" + cl.getValue("jobs") + "' sent to " + getServerHostName() + ":" + getServerPort() + ".");
		else
			println("Couldn't send Jobs from '" + cl.getValue("jobs") + "' to " + getServerHostName() + ":" + getServerPort() + "!");

		return result;
	}

	public static void main(String[] args) throws Exception{
		Application app;

		app = new JobAdder();
		app.run(args);
	}

}
