/*
 * Entry class whose constructor writes one fixed line through ExternService.log; main creates an
 * instance.
 */
package at.clockwork

import at.clockwork.communication.general.system.ExternService

/**
 * CommunicationTest.groovy
 *
 * simple communication test.
 */
class CommunicationTest
{
	public CommunicationTest(String... args)
	{
		ExternService.log(information: 'Constructor(6)')


	}

	/**
	 * main test
	 *
	 * @param args
	 */
	public static void main(String... args)
	{
		new CommunicationTest(args)
	}

}
