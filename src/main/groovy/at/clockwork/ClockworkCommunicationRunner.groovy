/*
 * Starts a listening communication thread for one Gantner ST 370 terminal on one device, reached
 * over TCP by default or with serial settings when three arguments are given. The constructor
 * builds the device and terminal, turns on every communication log type, registers itself as
 * listener on the device, the terminal and a Communication object, and only then calls init. As
 * that listener, the class answers the ICommunication callbacks with fixed results. Save methods
 * mostly report true, lookups return empty lists, null or canned test data, and log prints each
 * exchange to stdout. The class has no fields, so nothing is kept between callbacks.
 */
package at.clockwork

import at.clockwork.communication.device.DeviceTCP
import at.clockwork.communication.door.DoorStateEvent
import at.clockwork.communication.general.system.ExternService
import at.clockwork.communication.terminal.Identification
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.TerminalBalanceData
import at.clockwork.communication.terminal.TerminalCommunication
import at.clockwork.communication.terminal.TerminalData
import at.clockwork.communication.terminal.TerminalPersonData
import at.clockwork.communication.terminal.gantner.TerminalGantnerST_370
import at.clockwork.communication.terminal.hardwareComponent.Antenna
import at.clockwork.communication.terminal.hardwareComponent.IO
import at.clockwork.communication.thread.Communication
import at.clockwork.communication.thread.ICommunication
import at.clockwork.utility.Log
import at.clockwork.utility.ToolsService

/**
 * ClockworkCommunicationRunner.groovy
 *
 * Use this class to start a communication-thread for a device.	
 */

public class ClockworkCommunicationRunner implements ICommunication
{
	/**
	 * start communication
	 * 
	 * @param args
	 *           --> ip
	 *           --> port
	 *           --> comPort
	*/
	public ClockworkCommunicationRunner(String... args)
	{
		// Defaults used for what the arguments leave out: a fixed address and port for TCP.
		String ip						= System.getProperty('clockwork.ip', '10.0.1.240')
		int port						= Integer.getInteger('clockwork.port', 8226)
		// The serial device default is set even for TCP runs and is only replaced when a third
		// argument is given.
		String tty					= '/dev/ttyUSB0'

		if (args?.size() >= 1)
		{
			ip							= args[0]
		}

		if (args?.size() >= 2)
		{
			// The port text is converted through ToolsService.newInteger before it is assigned
			// to the int.
			port						= ToolsService.newInteger(args[1])
		}

		if (args?.size() >= 3)
		{
			tty						= args[2]
			ip							= ''			// kein ip bei tty
			port						= 0			// kein port bei tty
		}


		// Logs the raw arguments and the resolved connection values, so a run shows which settings
		// were chosen.
		ExternService.log(information: "\nClockworkCommunicationRunner.ClockworkCommunicationRunner(${args})\nip=${ip}\nport=${port}\ntty=${tty}\n")


		// Only the listen cycle is nonzero, which matches the terminal below: it listens but does
		// not read events, request state or update data. The name is a fixed literal, while ip and
		// port come from the resolved values above.
		DeviceTCP device				= new DeviceTCP(cycleReadEvents: 0L, cycleRequestState: 0L, cycleUpdateData: 0L, cycleListen: 3000L, cyclePolling: 0L, triggerTimeout: 100L, triggerStartDelay: 500L, name: "10.0.1.240", id: 1, ip: ip, port: port)

		// No Uart object is supplied, so the terminal gets a null uart. Address 1 is the key used
		// to order the device's terminal list.
		TerminalGantnerST_370 terminal	= new TerminalGantnerST_370(id: 1, address: 1, uart: null, isInput1: false, isInput2: false, device: device, listen: true, readEvents: false, requestState: false, updateData: false)
		// Groovy += on a list builds a new list that contains the terminal and assigns it back to
		// device.terminals.
		device.terminals				+= terminal
		// Sorting by address keeps terminals in address order. With the single terminal added
		// here, the order does not change.
		device.terminals.sort			{ it.address }


		// Every log category is enabled on the device so all exchanges are reported, and this
		// runner is registered as listener to receive them.
		device.logCommunicationInformationTypeOk				= true
		device.logCommunicationInformationTypeInfo			= true
		device.logCommunicationInformationTypeWarning		= true
		device.logCommunicationInformationTypeRepeat			= true
		device.logCommunicationInformationTypeError			= true
		device.logCommunicationInformationTypeFatalError	= true
		device.addCommunicationListener	(this)


		// The same log flags and listener registration are set on each terminal, because the
		// assignments above touch only the device object.
		device.terminals.each
		{ Terminal itTerminal ->
			itTerminal.logCommunicationInformationTypeOk				= true
			itTerminal.logCommunicationInformationTypeInfo				= true
			itTerminal.logCommunicationInformationTypeWarning			= true
			itTerminal.logCommunicationInformationTypeRepeat			= true
			itTerminal.logCommunicationInformationTypeError				= true
			itTerminal.logCommunicationInformationTypeFatalError		= true

			itTerminal.addCommunicationListener		(this)
		}


		// Listeners are attached before init is called with the name and device, so the runner is
		// already registered when init runs.
		Communication communication	= new Communication()
		communication.addCommunicationListener(this)
		communication.init("CommunicationTest", device)
	}

	/**
	 * main test
	 *
	 * @param args
	 */
	public static void main(String... args)
	{
		// The constructor does all setup, and the instance is not kept.
		new ClockworkCommunicationRunner(args)
	}





	/**
	 * get youngest YoungestBookingInformation als byte-array
	 * @param terminalId
	 * @return byte-array
	 */
	@Override
	public byte[] getLastBookingInformation(long terminalId)
	{
		// Returns an empty array rather than null, so callers always get an array of length zero.
		return new byte[0]
	}


	/**
	 * set youngest YoungestBookingInformation
	 * @param terminalId
	 * @param youngestBookingInformation
	 * @return ' true '
	 */
	@Override
	public boolean setLastBookingInformation(long terminalId, byte... youngestBookingInformation)
	{
		// Discards the given bytes and reports success.
		return true
	}




	/**
	 * get ScanData-Event saved
	 *
	 * @param deviceId
	 * @param input
	 * @return ' false '
	 */
	public boolean saveEventBaseDataByDevice(long deviceId, byte... input)
	{
		// Unlike the other save methods, this one reports false.
		return false
	}


	/**
	 * save ScanData-Event
	 * @param terminalId
	 * @param input
	 * @param match				byte) 0=NoMatch  1=Match
	 * @return
	 */
	@Override
	public boolean saveEventBaseData(long terminalId, byte[] input, byte... match)
	{
		// Each saveEventBaseData overload ignores its input and returns true.
		return true
	}


	/**
	 * save ScanData-Event
	 *
	 * @param terminalId
	 * @param input
	 * @return
	 */
	@Override
	public boolean saveEventBaseData(long terminalId, byte... input)
	{
		return true
	}


	/**
	 * save ScanData-Event
	 *
	 * @param terminalId
	 * @param input
	 * @param type			String)   match OR noMatch OR error
	 * @return ' true '
	 */
	@Override
	public boolean saveEventBaseData(long terminalId, byte[] input, String type)
	{
		return true
	}



	/**
	 * save polling
	 *
	 * @param terminal
	 * @param antenna
	 * @param code
	 * @param pincode
	 * @param identificationTypeId
	 */
	public boolean savePolling(Terminal terminal, Antenna antenna, byte[] code, byte[] pincode, int identificationTypeId)
	{	
		// The polled code and pincode are not stored, and success is reported.
		return true
	}


	/**
	 * save Event from terminal
	 *
	 * @param terminal
	 * @param dataMap
	 */
	@Override
	public boolean saveEvent(Terminal terminal, Map dataMap)
	{	
		return true
	}


	/**
	 * save Listen-Event-List
	 *
	 * @param terminal
	 * @param dataMap
	 */
	@Override
	public boolean saveListen(Terminal terminal, Map dataMap)
	{	
		return true
	}


	/*
	 * save AbWesenheitsData
	 *
	 * @param terminalId
	 * @param identification
	 * @param time
	 * @param present
	 */
	@Override
	public boolean savePresenceAbsenceData(long terminalId, Identification identification, long time, boolean present)
	{
		return true
	}


	/*
	 * save door-stated
	 * 
	 * @param doorStateEvent
	 * @return boolean
	 */
	@Override
	public boolean saveDoorStateEvent(DoorStateEvent doorStateEvent)
	{
		return true
	}


	/*
	 * save input-state
	 *
	 * @param terminalId
	 * @param io
	 * @param pin
	 * @param inputState
	 */
	@Override
	public boolean saveInputState(long terminalId, IO io, Integer pin, Integer inputState)
	{
		return true
	}

	/*
	 * save input-state
	 *
	 * @param terminalId
	 * @param io
	 * @param inputState
	 */
	@Override
	public boolean saveInputState(long terminalId, IO io, Integer inputState)
	{
		return true
	}



	/*
	 * log-informations
	 *
	 * @param map
	 */
	public void log(Map map)
	{
		// The current time is formatted as hours, minutes and seconds. The output and input byte
		// arrays become text with the platform default charset. Through Groovy truth, null or
		// empty arrays print as empty text, while message prints as given, including null.
		Log.printToStdout("${new Date().format('HH:mm:ss')} output: ${map.output ? new String(map.output) : ''}  input : ${map.input ? new String(map.input) : ''}  message=${map.message} ")
	}




	/*
	 * is update-able immediate
	 * 
	 * @param deviceId
	 * @return
	 */
	 public boolean isUpdateableImmediate(long deviceId)
	{
		// Always reports that the device can be updated immediately.
		return true
	}

	/*
	 * get terminal-communication-list immediate
	 * 
	 * @param terminalId
	 * @return								List
	 */
	 public List<TerminalCommunication> getTerminalCommunicationListImmediate(long terminalId)
	{
		return []
	}

	/*
	 * get terminal-communication-list
	 * 
	 * @param terminalId
	 * @return								List
	 */
	public List<TerminalCommunication> getTerminalCommunicationList(long terminalId)
	{
		// A new empty list is built on each call, so a caller may modify it without affecting
		// later calls.
		return []
	}

	/**
	 * save and remove terminal-communication
	 * 
	 * @param terminalCommunication
	 * @return boolean
	 */
	public boolean saveAndRemoveTerminalCommunication(TerminalCommunication terminalCommunication)
	{
		return true
	}



	/**
	 * remove terminal-communication
	 * 
	 * @param terminalCommunication
	 * @return boolean
	 */
	public boolean removeTerminalCommunication(TerminalCommunication terminalCommunication)
	{
		return true
	}




	/*
	 * heartbeat
	 */
	public void heartbeat()
	{
	}


	/*
	 * add terminal-communication
	 * 
	 * @param terminalCommunication
	 * @return boolean
	 */
	public boolean addTerminalCommunication(TerminalCommunication terminalCommunication)
	{
		return true
	}





	/**
	 * get terminalBalanceData
	 *
	 * @param terminalId
	 * @param identification
	 *
	 * @return terminalBalanceData
	 */
	public TerminalBalanceData getTerminalBalanceData(long terminalId, Identification identification)
	{
		// Returns canned values for any terminal and identification. The date is the time of the
		// call, and balanceText1 and balanceText2 pair with the values "123:45" and "678:90".
		TerminalBalanceData terminalBalanceData								= new TerminalBalanceData()
		terminalBalanceData.data 											= [date: new Date(), name: 'Test-Person', balanceText1: "U", balanceText2: "G", balanceValue1: "123:45", balanceValue2: "678:90"]

		return terminalBalanceData
	}

	/**
	 * get terminalPersonData
	 *
	 * @param terminalId
	 * @param identification
	 *
	 * @return terminalPersonData
	 */
	public TerminalPersonData getTerminalPersonData(long terminalId, Identification identification)
	{
		// Likewise returns a fixed person name, whatever identification is given.
		TerminalPersonData terminalPersonData								= new TerminalPersonData()
		terminalPersonData.data 											= [name: 'Test-Person']

		return terminalPersonData
	}



	/**
	 * get TerminalData from terminal
	 * 
	 * @param terminalId
	 * 
	 * @return
	 */
	public TerminalData getTerminalDataFromTerminal(long terminalId)
	{
		// Returns null, so callers get no terminal data object.
		return null
	}

	/**
	 * get TerminalData-List from device about terminalId
	 * 
	 * @param terminalId
	 * 
	 * @return
	 */
	 public List<TerminalData> getTerminalDataListFromDevice(long terminalId)
	{
		return []
	}



	/**
	 * add PersonAccessSchedule-Mapping
	 * 
	 * @param terminalId
	 * @param temporaryPersonAccessScheduleId
	 * @param mappingNumber
	 * @param personAccessScheduleIdList
	 * 
	 * @return					boolean
	 */
	public boolean addPersonAccessScheduleMapping(long terminalId, long temporaryPersonAccessScheduleId, String mappingNumber, List<Long> personAccessScheduleIdList)
	{
		// Mapping requests are refused with false, and the id list is not read.
		return false
	}


	/*
	 * save person-access-schedule-mapping
	 *
	 * @param terminalId
	 * @param personAccessScheduleName
	 * @param mappingTo
	 * @return ' false '
	 */
	public boolean savePersonAccessScheduleMapping(long terminalId, String personAccessScheduleName, String mappingTo)
	{
		return false
	}


	/**
	 * remove PersonAccessSchedule-Mapping
	 * 
	 * @param terminalId
	 * 
	 * @return					boolean
	 */
	public boolean removePersonAccessScheduleMapping(long terminalId)
	{
		// Removal is also reported as false.
		return false
	}



	/**
	 * getLastBookingIdByDevice
	 * 
	 * @param deviceId
	 * 
	 * @return					String
	 */
	public String getLastBookingIdByDevice(long deviceId)
	{
		// No last booking id is stored, so null is returned.
		return null
	}


	/**
	 * setLastBookingIdByDevice
	 *
	 * @param deviceId
	 * @param lastBookingId
	 *
	 * @return					boolean
	 */
	public boolean setLastBookingIdByDevice(long deviceId, String lastBookingId)
	{
		// The id is not stored, and false is returned.
		return false
	}
}
