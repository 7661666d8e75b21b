/*
 * Keeps client addresses paired with job strings in two parallel stacks, where entry i of one
 * belongs with entry i of the other because every add, push, remove and pop changes both together.
 * Callers use it either as a stack (push, pop, peek) or as an indexed list (add, get, remove by
 * index or by address). Both views share one order, with the top of the stack at the highest
 * index.
 */
package proper.remote;

import java.net.InetSocketAddress;
import java.util.Stack;

/**
 * A stack for linking Jobs (Strings) with Clients (InetSocketAddress).
 */

public class ClientList {

  /**
   * Parallel to jobs; the pairing holds only while both stacks keep equal length.
   */
  private Stack clients;
  private Stack jobs;

  public ClientList(){
    clients = new Stack();
    jobs = new Stack();
  }

  public int size(){
    return clients.size();
  }

  /**
   * Returns null for an index outside 0..size()-1 instead of throwing, so callers can probe
   * freely.
   */
  public InetSocketAddress get(int index){
    if ((index>=0) && (index < size())){
      return (InetSocketAddress) clients.get(index);
    }
    else
      return null;
  }

  public String getJob(int index){
    if ((index>=0) && (index < size())){
      return (String) jobs.get(index);
    }
    else
      return null;
  }

  public boolean contains(InetSocketAddress client){
    return clients.contains(client);
  }

  public int indexOf(InetSocketAddress client){
    return clients.indexOf(client);
  }

  public void add(InetSocketAddress client){
    // A client added without a job gets the empty string, which toString prints as 'address: '.
    add(client, "");
  }

  public void add(InetSocketAddress client, String job){
    clients.add(client);
    jobs.add(job);
  }

  /**
   * Unlike get, this does not check the index, so an out-of-range index makes the underlying Stack
   * throw.
   */
  public InetSocketAddress remove(int index){
    jobs.remove(index);
    return (InetSocketAddress) clients.remove(index);
  }

  /**
   * If an address is listed more than once, only the first match is removed; an absent address
   * gives null.
   */
  public InetSocketAddress remove(InetSocketAddress client){
    if (clients.contains(client))
      return remove(clients.indexOf(client));
    else
      return null;
  }

  public void push(InetSocketAddress client){
    push(client, "");
  }

  public void push(InetSocketAddress client, String job){
    clients.push(client);
    jobs.push(job);
  }

  public InetSocketAddress pop(){
    if (clients.empty()){
      return null;
    }
    else{
      jobs.pop();
      return (InetSocketAddress) clients.pop();
    }
  }

  public InetSocketAddress peek(){
    if (clients.empty())
      return null;
    else
      return (InetSocketAddress) clients.peek();
  }

  public String peekJob(){
    if (jobs.empty())
      return null;
    else
      return (String) jobs.peek();
  }

  public String toString(){
    String result = "";

    for (int i = 0; i < size(); i++){
      result = result + get(i) + ": " + getJob(i) + "\n";
    }

    return result;
  }

}
