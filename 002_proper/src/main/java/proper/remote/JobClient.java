/*
 * Worker server that registers with a JobServer at startup, then accepts connections and hands
 * each one to a JobClientProcessor, which runs jobs and transfers files. The running flag is the
 * shared state. startup sets it only if the base server started and registration succeeded.
 * Processors clear it on shutdown or kill, and afterCheckClients clears it when the client list
 * becomes empty. isOperational exposes the same flag.
 */
package proper.remote;

import java.net.InetSocketAddress;
import java.net.Socket;

import proper.app.Application;
import proper.remote.messages.Message;

/**
 * A little server waiting for Jobs, that were sent from the registered JobServer.
 */

public class JobClient extends Server {

	public static final int PORT = 31416;

	private boolean running;

	public JobClient(){
		super();
	}

	protected void defaultParameters(){
		super.defaultParameters();

		defaultPort  = PORT;
	}

	protected void defineParameters(){
		super.defineParameters();

		addDefinition("server",      "the server to retrieve jobs from", true, "<hostname/IP>", false);
		addDefinition("server_port", "the port to bind to, default is 31415", true, "<int>", true);
		addDefinition("output",      " the directory where to store the logfiles, default is '.'", true, "<directory>", true);
	}

	public void printDescription(){
		System.out.println("A Client waiting for Jobs sent from the JobServer it g" +
		               "registered itself to.");
		System.out.println();
	}

	public boolean getRunning(){
		return running;
	}

	/**
	 * Only clears the flag and ignores true, so nothing outside startup can mark the client
	 * running again.
	 */
	public void setRunning(boolean running){
		if (! running)
			this.running = running;
	}

	public String getServerHostName(){
		return cl.getValue("server");
	}

	public int getServerPort(){
		if (cl.exists("server_port"))
			return Integer.parseInt(cl.getValue("server_port"));
		else
			return JobServer.PORT;
	}

	public String getOutput(){
		if (cl.exists("output"))
			return cl.getValue("output");
		else
			return ".";
	}

/*****
 * server specific
*****/

	protected void afterCheckClients(){
		String msg;

		// startup puts the JobServer's address into this list, so an empty list is treated as the
		// server being unreachable.
		if (clients.size() == 0){
			msg = "Server unreachable -> terminating!";

			addToErrorLog(msg);

			println(msg);

			running = false;

			// wake up own server loop so it can terminate
			sender.send(new InetSocketAddress(getHostName(), getPort()), createMessage("nop").toString());
		}
	}

	/**
	 * Any exception from resolving the address or parsing server_port is printed and gives false.
	 */
	protected boolean sendToJobServer(Message msg){
		boolean      result;
		InetSocketAddress  addr;

		result = false;

		try{
			addr = new InetSocketAddress(getServerHostName(), getServerPort());
			result = sender.send(addr, msg.toString());
		}
		catch (Exception e){
			println(e);
		}

		return result;
	}

	// registration
	public boolean register(){
		return sendToJobServer(createMessage("register"));
	}

	public boolean unregister(){
		return sendToJobServer(createMessage("unregister"));
	}

	protected boolean startup(){

		println("Starting Client...");

		running = super.startup();

		if (running)
			running = register();

		// Adds the JobServer's address to the client list that afterCheckClients inspects.
		if (running)
			clients.add(new InetSocketAddress(getServerHostName(), getServerPort()));

		return running;
	}

	public boolean isOperational(){
		return running;
	}

	protected Processor createProcessor(Socket client){
		Processor proc;

		proc = new JobClientProcessor(this, client);

		return proc;
	}

/*****
 * main
*****/

	public static void main(String[] args) throws Exception{
		Application app;

		app = new JobClient();
		app.run(args);
	}

}
