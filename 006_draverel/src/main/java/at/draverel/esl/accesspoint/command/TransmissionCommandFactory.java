/*
 * Turns update tasks queued for labels into transmission command objects, picking the command
 * class from the task's runtime type. toDataCommand handles data-carrying tasks and passes each
 * command the key and wireless configuration it was given. toCommand handles the other command
 * tasks, most of which need only the task itself. Both methods test types in a fixed order and
 * return the first match. They log what they built or could not convert, and return null for any
 * task type not listed, so callers must check the result.
 */
package at.draverel.esl.accesspoint.command;

import at.draverel.esl.admin.platform.config.accesspoint.WirelessConfiguration;
import at.draverel.esl.core.WirelessChannel;
import at.draverel.esl.core.security.Key;
import at.draverel.esl.updatetask.AuxPageUpdateTask;
import at.draverel.esl.updatetask.BasicLEDDurationFlashingUpdateTask;
import at.draverel.esl.updatetask.BasicLEDRepeatCountFlashingUpdateTask;
import at.draverel.esl.updatetask.CommandUpdateTask;
import at.draverel.esl.updatetask.DataUpdateTask;
import at.draverel.esl.updatetask.EventConfirmUpdateTask;
import at.draverel.esl.updatetask.FirmwareUpdateTask;
import at.draverel.esl.updatetask.ForceChannelScanUpdateTask;
import at.draverel.esl.updatetask.GetConfigUpdateTask;
import at.draverel.esl.updatetask.ImageUpdateTask;
import at.draverel.esl.updatetask.InitializeUpdateTask;
import at.draverel.esl.updatetask.InternalPingUpdateTask;
import at.draverel.esl.updatetask.JoinUpdateTask;
import at.draverel.esl.updatetask.PingUpdateTask;
import at.draverel.esl.updatetask.QueryCounterUpdateTask;
import at.draverel.esl.updatetask.QuerySensorUpdateTask;
import at.draverel.esl.updatetask.RebootUpdateTask;
import at.draverel.esl.updatetask.RefreshDisplayUpdateTask;
import at.draverel.esl.updatetask.ResetAllCountersUpdateTask;
import at.draverel.esl.updatetask.ResetCounterUpdateTask;
import at.draverel.esl.updatetask.SetConfigUpdateTask;
import at.draverel.esl.updatetask.SetKeyUpdateTask;
import at.draverel.esl.updatetask.SwitchPageUpdateTask;
import at.draverel.esl.updatetask.UnlockLabelUpdateTask;
import at.draverel.toolkit.log.ESLLogger;

import java.util.Set;
import java.util.UUID;

/**
 * Holds no instance state apart from the shared static logger, so one instance can serve any
 * number of conversions.
 */
public class TransmissionCommandFactory
{
    
    static ESLLogger logger = ESLLogger.getLogger ( TransmissionCommandFactory.class );
    
	/**
	 * Maps a data update task to its committed data command and forwards key and
	 * wirelessConfiguration unchanged to every command built here. The instanceof tests run top to
	 * bottom, so a task matching more than one listed type gets the command of the earliest test.
	 */
	public CommittedDataCommand<?> toDataCommand ( final DataUpdateTask updateTask , final Key key , WirelessConfiguration wirelessConfiguration ) {
		if ( updateTask instanceof SetKeyUpdateTask ) {
		    logger.info ( "Sending set key to label %s" , updateTask.getAddress() );
			// Only the set-key command gets a freshly generated random UUID as an argument here;
			// the other constructors in this method receive no id.
			return new SetKeyCommand ( UUID.randomUUID(), (SetKeyUpdateTask)updateTask , key , wirelessConfiguration );
		} else if ( updateTask instanceof ImageUpdateTask ) {
			logger.info ( "Sending image to label %s" , updateTask.getAddress() );
			return new ImageDataCommand ( (ImageUpdateTask) updateTask , key , wirelessConfiguration );
		} else if ( updateTask instanceof FirmwareUpdateTask )
		{
		    logger.info ( "Sending firmware to label %s" , updateTask.getAddress() );
		    return new FirmwareDataCommand ( (FirmwareUpdateTask) updateTask , key , wirelessConfiguration );
		} else if ( updateTask instanceof UnlockLabelUpdateTask )
        {
            logger.info ( "Unlocking label %s" , updateTask.getAddress() );
            return new UnlockCommand ( (UnlockLabelUpdateTask) updateTask , key , wirelessConfiguration );
        } else if ( updateTask instanceof InitializeUpdateTask )
        {
            logger.info ( "Initializing label %s" , updateTask.getAddress() );
            return new InitializeCommand ( (InitializeUpdateTask) updateTask , key , wirelessConfiguration );
        } else if ( updateTask instanceof AuxPageUpdateTask )
		{
		    logger.info ( "Programming AUX page for label %s" , updateTask.getAddress() );
		    return new AuxPageDataCommand ( (AuxPageUpdateTask) updateTask , key , wirelessConfiguration );
		}
		
		// Reached only when no branch matched. A null task would fail here in getClass() with a
		// NullPointerException instead of returning null.
		logger.warn ( "Can't convert unknown data update task %s" , updateTask.getClass().getSimpleName() );
		return null;
	}
	
	/**
	 * Maps a command update task to its transmission command; usedChannels is read only for a
	 * force-channel-scan task.
	 */
	public TransmissionCommand toCommand ( final CommandUpdateTask updateTask , final Set<WirelessChannel> usedChannels ) {
		// InternalPingUpdateTask is tested before PingUpdateTask. An internal ping therefore
		// becomes a PingCommand, while other ping tasks reach the CommittedPingCommand branch
		// further down.
		if ( updateTask instanceof InternalPingUpdateTask )
			return new PingCommand ( (InternalPingUpdateTask) updateTask );
		else if ( updateTask instanceof JoinUpdateTask )
			return new JoinCommand ( (JoinUpdateTask) updateTask );
		else if ( updateTask instanceof EventConfirmUpdateTask )
			return new EventConfirmCommand ( (EventConfirmUpdateTask) updateTask );
		else if ( updateTask instanceof SwitchPageUpdateTask )
			return new SwitchPageCommand ( (SwitchPageUpdateTask) updateTask );
		else if ( updateTask instanceof RefreshDisplayUpdateTask )
			return new RefreshDisplayCommand ( (RefreshDisplayUpdateTask) updateTask );
		else if ( updateTask instanceof QuerySensorUpdateTask )
			return new QuerySensorCommand ( (QuerySensorUpdateTask) updateTask );
		else if ( updateTask instanceof SetConfigUpdateTask )
			return new SetConfigCommand ( (SetConfigUpdateTask) updateTask );
		else if ( updateTask instanceof GetConfigUpdateTask )
			return new GetConfigCommand ( (GetConfigUpdateTask) updateTask );
		else if ( updateTask instanceof ResetAllCountersUpdateTask )
			return new ResetCounterCommand ( (ResetAllCountersUpdateTask) updateTask );
		else if ( updateTask instanceof ResetCounterUpdateTask )
			return new ResetCounterCommand ( (ResetCounterUpdateTask) updateTask );
		else if ( updateTask instanceof QueryCounterUpdateTask )
			return new QueryCounterCommand ( (QueryCounterUpdateTask) updateTask );
		else if ( updateTask instanceof ForceChannelScanUpdateTask )
		{
			final ForceChannelScanUpdateTask forceChannelScanUpdateTask = (ForceChannelScanUpdateTask) updateTask;
			// Example: with scan-all set, every value of WirelessChannel is passed to the command.
			// Otherwise the caller's usedChannels set is passed on unchanged, so a set of two
			// channels limits the scan to those two.
			final Set<WirelessChannel> channels = forceChannelScanUpdateTask.isScanAllChannels() ? WirelessChannel.valueSet() : usedChannels;
			return new ForceChannelScanCommand ( forceChannelScanUpdateTask , channels );
		} else if ( updateTask instanceof RebootUpdateTask )
			return new RebootCommand ( (RebootUpdateTask) updateTask );
		else if ( updateTask instanceof PingUpdateTask )
			return new CommittedPingCommand ( (PingUpdateTask) updateTask );
        else if ( updateTask instanceof BasicLEDRepeatCountFlashingUpdateTask )
            return new BasicLEDRepeatCountFlashingCommand ( (BasicLEDRepeatCountFlashingUpdateTask) updateTask );
        else if ( updateTask instanceof BasicLEDDurationFlashingUpdateTask )
            return new BasicLEDDurationFlashingCommand ( (BasicLEDDurationFlashingUpdateTask) updateTask );
        
        // Unlisted command task types end here with a warning naming the class, and null is
        // returned to the caller.
        logger.warn ( "Can't convert unknown update task %s" , updateTask.getClass().getSimpleName() );
        return null;
	}
}
