package ch.dunes.util;

import ch.dunes.log.IgnoredException;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Invocation of method (without parameters) execute on an object with a timer
 */
public class InvocationTask extends TimerTask
{
	private Object target = null;
	private Method call = null;

	@SuppressWarnings("unused")
	private InvocationTask()
	{
		// not allowed
	}

	/**
	 * Constructor for Invokation Task
	 *
	 * @param target
	 * 		object target
	 * @param method
	 * 		method to invoke
	 */
	public InvocationTask(Object target, String method)
	{
		super();
		this.target = target;
		try
		{
			// Only public no-argument methods are found, inherited ones included.
			this.call = target.getClass().getMethod(method, null);
		}
		catch (NoSuchMethodException e)
		{
			// A missing method does not fail construction; call stays null and the first run
			// cancels the task.
			IgnoredException.ignore("Invokation Task initialisation error NoSuchMethodException, task will be canceled !", e);
			this.call = null;
		}
	}

	@Override
	public void run()
	{
		try
		{
			if (call != null)
			{
				call.invoke(target, null);
			}
			else
			{
				System.err.println("Invokation Task error method is null, task canceled !");
				this.cancel();
			}
		}
		catch (Exception e)
		{
			IgnoredException.ignore("Invokation Task execution error method return an error", e);
			// Any failure of the invoked method cancels the task, so a periodic schedule stops
			// after the first error.
			cancel();
		}
	}

	/**
	 * for test only
	 */
	@SuppressWarnings("unused")
	public void test()
	{
		System.out.println("Executed at :" + new Date());
	}

	/**
	 * for test only
	 *
	 * @param args
	 */
	static public void main(String[] args)
	{
		Timer t = new Timer(true);
		InvocationTask target = new InvocationTask();
		InvocationTask task = new InvocationTask(target, "test");
		System.out.println("Start timer");
		t.schedule(task, 3000, 1000);
		try
		{
			while (true)
			{
				Thread.sleep(10000);
			}
		}
		catch (Exception e)
		{
			IgnoredException.ignore(e);
		}
	}
}
