package at.draverel.toolkit.tcp;

import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.tcp.scheduling.ConnectionId;
import at.draverel.toolkit.tcp.scheduling.StubId;

import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manages the allocation of ID numbers to the connections and thus helps in de-multiplexing
 * the incoming packages.
 */
public class IdManager {
	
	private static ESLLogger logger = ESLLogger.getLogger(IdManager.class);

	/**
	 * The maximum value for the ID number that will be generated and allocated to the connections.
	 */
	private static final int ID_THRESHOLD = 0xFFFFFF;
	
	/**
	 * Controls the density of different values of IDs. The smaller the value is, the more dense in
	 * IDs that are close to each other. The larger the value is, there are greater diversity in the different issued ID values.
	 */
	private static final int ID_JUMP = 0xFF;
	
	private Lock managerLock;
	private HashMap<Integer, TCPCommunicationChannel> idToChannelMap;
	private int lastIssuedId;
	private Random random;
	
	public IdManager() {
        this.idToChannelMap = new HashMap<Integer, TCPCommunicationChannel>(64);
        this.random = new Random();
		
		this.managerLock = new ReentrantLock();
		this.lastIssuedId = 0;
	}
	
	/**
	 * Returns the latest issued ID to a TCP communication channel.
	 * @return latest issued ID to a TCP communication channel. If it has not yet issued an Id to any TCP communication channels
	 * it will be 0.
	 */
	public int getLatestIssuedId() {
		int retValue = -1;
		try {
			managerLock.lock();
			retValue = this.lastIssuedId;
		} finally {
			managerLock.unlock();
		}
		return retValue;
	}
	
	/**
	 * Returns the next ID number to use for identifying the sender of a package
	 * and assigns it to the passed TCP communication channel.
	 * @return the id to be used for that connection
	 */
	public ConnectionId getId(TCPCommunicationChannel commChannel) {
		ConnectionId newId = null;
		try {
			this.managerLock.lock();
			// Loops until a free id is found. The lock is held for the whole search, so two
			// callers can never receive the same id.
			while (true) {
				// Advances by a random step from 0 to 254. A step of 0 retries the same id, which
				// is accepted only if it has been put back.
				this.lastIssuedId += random.nextInt(ID_JUMP);
				// Ids stay within 0 to 0xFFFFFE, and the sum never leaves int range before the
				// modulo. Example: 0xFFFFF0 + 0x20 becomes 0x11.
				this.lastIssuedId = this.lastIssuedId % ID_THRESHOLD;
				if (!this.idToChannelMap.containsKey(this.lastIssuedId)) {
					// If the Id is not assigned to any other TCP communication channel, break the loop
					break;
				}
			}
			// The id stays taken until putBack removes it.
			this.idToChannelMap.put(this.lastIssuedId, commChannel);
			newId = new StubId(this.lastIssuedId);
			return newId;
		} finally {
			managerLock.unlock();
		}
	}
	
	/**
	 * Puts back the ID to the pool of IDs to be used by other connections.
	 * @param id ID to be put into the pool
	 */
	public void putBack(ConnectionId id) {
		try {
			managerLock.lock();
			// After this, getChannelBy returns null for this id and getId may issue it again.
			this.idToChannelMap.remove(id.getId());
			if (logger.isDebugEnabled()) logger.debug(this.toString());
		} finally {
			managerLock.unlock();
		}
	}

	public TCPCommunicationChannel getChannelBy(Integer connectionId) {
		TCPCommunicationChannel tempChannel = null;
		try {
			managerLock.lock();
			// Null when no channel holds this id.
			tempChannel = this.idToChannelMap.get(connectionId);
		} finally {
			managerLock.unlock();
		}
		return tempChannel;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("IdManager [usedIdSet=");
		builder.append(this.idToChannelMap);
		builder.append(", lastIssuedId=");
		builder.append(this.lastIssuedId);
		builder.append("]");
		return builder.toString();
	}
}
