/*
 * Decides, for TCP sessions whose destination IP matches hard-coded byte tables, whether the
 * collector should currently write to or read from that peer. Both checks first copy the session's
 * state, read lengths, ack flag and stop-reading fields under session.readLockObject. They then
 * walk a decision tree over that snapshot and the address matches to produce an integer code,
 * where zero or less means the operation may proceed. Each branch reports a step number to the
 * debug helper into a cleared StringBuilder. The code is stored in session.loggedDoNotWrite or
 * loggedDoNotRead so the helper logs only when it changes, with read results also repeated after
 * 30000 ms. A read check can also call session.resetConnection.
 */
package com.att.arotcpcollector.session.tcp;

import com.att.arotcpcollector.session.SendingStreamBase;
import com.att.arotcpcollector.session.Session;
import com.att.arotcpcollector.session.SessionState;
import com.att.arotcpcollector.session.tcp.state.TcpStateEstablished;
import com.att.arotcpcollector.session.tcp.state.TcpStateLastAck;
import com.galvotec.att.arocollector.tcp.TCPHeader;

import nielsen.metersdk.localvpn.util.ThreadCache;

public class PeerTcpSessionUtil {
	
	/**
	 * Shared instance returned by getInstance, created when the class is initialised.
	 */
	private final static PeerTcpSessionUtil instance = new PeerTcpSessionUtil();
	
	private final String TAG = "ARO:" + PeerTcpSessionUtil.class.getSimpleName();
	
	/**
	 * Debug helper obtained once from its factory; it receives the step number of each branch
	 * together with the caller's StringBuilder, and logReadResult or logWriteResult emits the
	 * collected text.
	 */
	private final TcpWorkerUtilDebugHelperBase tcpWorkerUtilDebugHelper = 
			TcpWorkerUtilDebugHelperFactory.getInstance().get();
	
	private final String REPEAT = "repeat";
	
	/**
	 * Reason strings passed to session.resetConnection by isPeerSessionReadable: the first for the
	 * idle reset on the default stop-reading branch, the second for the reset after code 36 once
	 * more than 10000 ms have passed since session creation.
	 */
	private final String DO_NOT_TRY_TO_READ_AFTER_RECEIVED_LAST_SEGMENT_ACCEPTED_ACK_IS_THE_SAME_AS_LAST_AND_LAST_READ_WAS_ZERO = 
			" Do not try to read since received last segment, Accepted ack is the same as last, and last read was zero";
	
	private final String DO_NOT_TRY_TO_READ_AFTER_RECEIVED_LAST_SEGMENT_ACCEPTED_ACK_IS_THE_SAME_AS_LAST_AND_STOP_READING = 
			" Do not try to read since received last segment, Accepted ack is the same as last, and stop reading";
	
	/**
	 * Each address field is a pair of byte rows of 2, 3 or 4 bytes, passed whole to
	 * ipHandler.isSameX or isSame together with session.getDestIp(); in most fields both rows hold
	 * the same bytes.
	 */
	private final byte[][] _8_28_7_ADDRESS_AS_BYTES = {{8, 28, 7}, {8, 28, 7}};
	private final byte[][] _13_107_ADDRESS_AS_BYTES = {{13, 107}, {13, 107}};
	private final byte[][] _52_46_ADDRESS_AS_BYTES = {{52, 46}, {52, 46}};
	
	private final byte[][] _54_239_ADDRESS_AS_BYTES = {{54, (byte) 239}, {54, (byte) 239}};
	
	private final byte[][] _13_89_172_ADDRESS_AS_BYTES = {{13, 89, (byte) 172}, {13, 89, (byte) 172}};
	private final byte[][] _13_107_246_ADDRESS_AS_BYTES = {{13, 107, (byte) 246}, {13, 107, (byte) 246}};
	private final byte[][] _52_94_232_ADDRESS_AS_BYTES = {{52, 94, (byte) 232}, {52, 94, (byte) 232}};
	private final byte[][] _64_4_54_ADDRESS_AS_BYTES = {{64, 4, 54}, {64, 4, 54}};
	
	private final byte[][] _104_36_113_ADDRESS_AS_BYTES = {{104, 36, 113}, {104, 36, 113}};
	
	private final byte[][] _198_54_12_ADDRESS_AS_BYTES = {{(byte) 198, 54, 12}, {(byte) 198, 54, 12}};
	
	private final byte[][] _199_38_167_ADDRESS_AS_BYTES = {{(byte) 199, 38, (byte) 167}, {(byte) 199, 38, (byte) 167}};
	private final byte[][] _199_127_204_ADDRESS_AS_BYTES = {{(byte) 199, 127, (byte) 204}, {(byte) 199, 127, (byte) 204}};
	
	private final byte[][] _204_79_197_ADDRESS_AS_BYTES = {{(byte) 204, 79, (byte) 197}, {(byte) 204, 79, (byte) 197}};
	private final byte[][] _216_46_185_ADDRESS_AS_BYTES = {{(byte) 216, 46, (byte) 185}, {(byte) 216, 46, (byte) 185}};
	
	private final byte[][] _40_81_45_29_MS_AZURE_ADDRESS_AS_BYTES = {{40, 81, 45, 29}, {40, 81, 45, 29}};
	
	private final byte[][] _144_121_138_33_NBC_ADDRESS_AS_BYTES = {{(byte) 144, 121, (byte) 138, 33}, {(byte) 144, 121, (byte) 138, 33}};
	private final byte[][] _13_82_28_61_MSN_COM_ADDRESS_AS_BYTES = {{13, 82, 28, 61}, {13, 82, 28, 61}};
	
	private final byte[][] _34_95_65_25_ADDRESS_AS_BYTES = {{34, 95, 65, 25}, {34, 95, 65, 25}};
	
	private final byte[][] _20_190_128_128_ADDRESS_AS_BYTES = {{(byte) 20, (byte) 190, (byte) 128, (byte) 128}, {(byte) 20, (byte) 190, (byte) 128, (byte) 128}};
	
	private final byte[][] _24_240_146_8_ADDRESS_AS_BYTES = {{(byte) 24, (byte) 240, (byte) 146, 8}, new byte[0]};
	
	private final byte[][] _40_126_26_133_ADDRESS_AS_BYTES = {{(byte) 40, (byte) 126, (byte) 26, (byte) 133}, {40, 126, 26, (byte) 133}};
	
	private final byte[][] _50_57_31_206_ADDRESS_AS_BYTES = {{(byte) 50, 57, (byte) 31, (byte) 206}, {50, 57, (byte) 31, (byte) 206}};
	
	private final byte[][] MS_AZURE_2_ADDRESS_AS_BYTES = {{52, (byte) 174, 3, (byte) 252}, {52, (byte) 174, 3, (byte) 252}};
	
	private final byte[][] _52_94_236_45_ADDRESS_AS_BYTES = {{52, 94, (byte) 236, 45}, {52, 94, (byte) 236, 45}};
	
	private final byte[][] _69_90_254_78_ADDRESS_AS_BYTES = {{69, 90, (byte) 254, 78}, {69, 90, (byte) 254, 78}};
	
	private final byte[][] _69_147_64_33_YAHOO_ADDRESS_AS_BYTES = {{69, (byte) 147, 64, 33}, {69, (byte) 147, 64, 33}};
	
	private final byte[][] _72_21_195_65__AS_BYTES = {{72, 21, (byte) 195, 65}, {72, 21, (byte) 195, 65}};
	private final byte[][] _72_21_205_140__AS_BYTES = {{72, 21, (byte) 205, (byte) 140}, {72, 21, (byte) 205, (byte) 140}};
	
	private final byte[][] _74_118_184_101_ADDRESS_AS_BYTES = {{74, 118, (byte) 184, 101}, {74, 118, (byte) 184, 101}};
	
	private final byte[][] _74_120_184_194_ADDRESS_AS_BYTES = {{74, 120, (byte) 184, (byte) 194}, {74, 120, (byte) 184, (byte) 194}};
	
	private final byte[][] _107_178_246_49_ADDRESS_AS_BYTES = {{107, (byte) 178, (byte) 246, 49}, {107, (byte) 178, (byte) 246, 49}};
	private final byte[][] _109_206_188_82_ADDRESS_AS_BYTES = {{109, (byte) 206, (byte) 188, 82}, {109, (byte) 206, (byte) 188, 82}};
	
	private final byte[][] _131_253_33_203_ADDRESS_AS_BYTES = {{(byte) 131, (byte) 253, 33, (byte) 203}, {(byte) 131, (byte) 253, 33, (byte) 203}};
	
	private final byte[][] _146_59_148_16_ADDRESS_AS_BYTES = {{(byte) 146, 59, (byte) 148, (byte) 16}, {(byte) 146, 59, (byte) 148, (byte) 16}};
	
	private final byte[][] _172_217_9_142_ADDRESS_AS_BYTES = {{(byte) 172, (byte) 217, 9, (byte) 142}, {(byte) 172, (byte) 217, 9, (byte) 142}};
	
	private final byte[][] _198_148_27_140_ADDRESS_AS_BYTES = {{(byte) 198, (byte) 148, 27, (byte) 140}, {(byte) 198, (byte) 148, 27, (byte) 140}};
	
	private final byte[][] _204_2_255_226_ADDRESS_AS_BYTES = {{(byte) 204, 2, (byte) 255, (byte) 226}, {(byte) 204, 2, (byte) 255, (byte) 226}};
	
	private final byte[][] _204_237_133_122_ADDRESS_AS_BYTES = {{(byte) 204, (byte) 237, (byte) 133, 122}, {(byte) 204, (byte) 237, (byte) 133, 122}};
	
	private final byte[][] _3_86_192_ADDRESS_AS_BYTES = {{3, 86, (byte) 192}, {3, 86, (byte) 192}};
	
	private final byte[][] _4_78_226_ADDRESS_AS_BYTES = {{4, 78, (byte) 226}, {4, 78, (byte) 226}};
	
	private final byte[][] _12_129_210_ADDRESS_AS_BYTES = {{12, (byte) 129, (byte) 210}, {12, (byte) 129, (byte) 210}};
	
	private final byte[][] _18_234_188_ADDRESS_AS_BYTES = {{18, (byte) 234, (byte) 188}, {18, (byte) 234, (byte) 188}};
	
	private final byte[][] _20_190_154_ADDRESS_AS_BYTES = {{(byte) 20, (byte) 190, (byte) 154}, {(byte) 20, (byte) 190, (byte) 154}};
	
	private final byte[][] _20_190_157_ADDRESS_AS_BYTES = {{(byte) 20, (byte) 190, (byte) 157}, {(byte) 20, (byte) 190, (byte) 157}};
	
	private final byte[][] _38_67_14_ADDRESS_AS_BYTES = {{38, 67, 14}, {38, 67, 14}};
	
	private final byte[][] _40_126_0_ADDRESS_AS_BYTES = {{40, 126, 0}, {40, 126, 0}};
	private final byte[][] _40_126_29_ADDRESS_AS_BYTES = {{40, 126, 29}, {40, 126, 29}};
	
	private final byte[][] _51_222_80_ADDRESS_AS_BYTES = {{51, (byte) 222, 80}, {51, (byte) 222, 80}};
	
	private final byte[][] _52_119_198_ADDRESS_AS_BYTES = {{52, 119, (byte) 198}, {52, 119, (byte) 198}};
	
	private final byte[][] _54_208_15_ADDRESS_AS_BYTES = {{54, (byte) 208, 15}, {54, (byte) 208, 15}};
	
	private final byte[][] _64_58_232_ADDRESS_AS_BYTES = {{64, 58, (byte) 232}, {64, 58, (byte) 232}};
	
	private final byte[][] _162_247_242_ADDRESS_AS_BYTES = {{(byte) 162, (byte) 247, (byte) 242}, {(byte) 162, (byte) 247, (byte) 242}};

	/**
	 * Public grouping of address tables in the same byte[][] shape; the checks in this class test
	 * single fields and the picky list directly, so adding an entry here does not change
	 * isPeerSessionWriteable or isPeerSessionReadable.
	 */
	public final byte[][][] ADDRESSES_WITH_PEER_ISSUES = {_3_86_192_ADDRESS_AS_BYTES,
			_4_78_226_ADDRESS_AS_BYTES,
			_12_129_210_ADDRESS_AS_BYTES,
			_18_234_188_ADDRESS_AS_BYTES,
			_20_190_154_ADDRESS_AS_BYTES,
			_20_190_157_ADDRESS_AS_BYTES,
			_38_67_14_ADDRESS_AS_BYTES,
			_40_126_0_ADDRESS_AS_BYTES,
			_51_222_80_ADDRESS_AS_BYTES,
			_52_119_198_ADDRESS_AS_BYTES,
			_54_208_15_ADDRESS_AS_BYTES,
			_64_58_232_ADDRESS_AS_BYTES,
			_162_247_242_ADDRESS_AS_BYTES,
			_13_82_28_61_MSN_COM_ADDRESS_AS_BYTES,
			MS_AZURE_2_ADDRESS_AS_BYTES,
			_69_147_64_33_YAHOO_ADDRESS_AS_BYTES,
			_34_95_65_25_ADDRESS_AS_BYTES,
			_20_190_128_128_ADDRESS_AS_BYTES,
			_24_240_146_8_ADDRESS_AS_BYTES,
			_40_126_29_ADDRESS_AS_BYTES,
			_40_126_26_133_ADDRESS_AS_BYTES,
			_50_57_31_206_ADDRESS_AS_BYTES,
			_52_94_236_45_ADDRESS_AS_BYTES,
			_69_90_254_78_ADDRESS_AS_BYTES,
			_72_21_195_65__AS_BYTES,
			_72_21_205_140__AS_BYTES,
			_74_118_184_101_ADDRESS_AS_BYTES,
			_74_120_184_194_ADDRESS_AS_BYTES,
			_107_178_246_49_ADDRESS_AS_BYTES,
			_109_206_188_82_ADDRESS_AS_BYTES,
			_131_253_33_203_ADDRESS_AS_BYTES,
			_172_217_9_142_ADDRESS_AS_BYTES,
			_198_148_27_140_ADDRESS_AS_BYTES,
			_204_2_255_226_ADDRESS_AS_BYTES,
			_204_237_133_122_ADDRESS_AS_BYTES
			};
	
	public PeerTcpSessionUtil() {
		// Nothing to do
	}

	public static PeerTcpSessionUtil getInstance() {
		return instance;
	}
	
	/**
	 * Tables scanned by isPickyPeerSessionAddress in the listed order; a match on any one returns
	 * true, so the order only affects how soon the loop stops.
	 */
	public final byte[][][] PICKY_ADDRESSES_WITH_PEER_ISSUES = {
			_20_190_154_ADDRESS_AS_BYTES,
			_64_4_54_ADDRESS_AS_BYTES,
			_199_38_167_ADDRESS_AS_BYTES,
			_204_79_197_ADDRESS_AS_BYTES,
			_40_81_45_29_MS_AZURE_ADDRESS_AS_BYTES,
			_52_94_236_45_ADDRESS_AS_BYTES
			};
	
	/**
	 * Compares the destination IP against each picky table with isSameX and returns on the first
	 * hit; no hit gives false.
	 */
	public boolean isPickyPeerSessionAddress(Session session) {
		for (int x = 0, len = PICKY_ADDRESSES_WITH_PEER_ISSUES.length; x < len; x++) {
			if (session.ipHandler.isSameX(session.getDestIp(), PICKY_ADDRESSES_WITH_PEER_ISSUES[x])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Boolean front end for the integer write check. Sessions matching none of the six tables
	 * below are writable at once, without touching the debug helper; matching sessions run the
	 * detailed check and are writable only if the resulting code is zero or less.
	 */
	public boolean isPeerSessionWriteable(String tag, TcpSession session) {
		boolean isTcpSessionAcceptingWritesByAddress = false;
		
		boolean isPeer13 = session.ipHandler.isSameX(session.getDestIp(), _13_89_172_ADDRESS_AS_BYTES);
		boolean isPeer199_127_204 = session.ipHandler.isSameX(session.getDestIp(), _199_127_204_ADDRESS_AS_BYTES);
		boolean isPeer199_38_167 = session.ipHandler.isSameX(session.getDestIp(), _199_38_167_ADDRESS_AS_BYTES);
		boolean isPeer198_54_12 = session.ipHandler.isSameX(session.getDestIp(), _198_54_12_ADDRESS_AS_BYTES);
		boolean isPeer204 = session.ipHandler.isSameX(session.getDestIp(), _204_79_197_ADDRESS_AS_BYTES);
		boolean isPeer146_59_148_16 = session.ipHandler.isSame(session.getDestIp(), _146_59_148_16_ADDRESS_AS_BYTES);
	
		// Only these six tables gate writes. The detailed overload distinguishes just isPeer13,
		// isPeer204 and isPeer146_59_148_16 for codes 3, 5 and 7, while code 2 can apply to any of
		// the six.
		boolean isPeerAddress = isPeer199_127_204 || isPeer204 || isPeer199_38_167 || isPeer198_54_12 || isPeer13 || isPeer146_59_148_16;
		
		if (!isPeerAddress) {
			
			isTcpSessionAcceptingWritesByAddress = true;
			
		} else {

			// Prepares the helper's write state for this session before the overload fills the
			// builder.
			tcpWorkerUtilDebugHelper.initWrite(session);

			StringBuilder stringBuilder = ThreadCache.getInstance().getThreadSession().stringBuilder;

			// The overload clears the builder and appends step numbers, so when logged below the
			// builder text matches the code returned here.
			int tryToWrite = isPeerSessionWriteable(tag, session, stringBuilder);

			// Logs only when the code differs from the one last stored on the session, so a
			// session stuck on the same branch is logged once; the stored value then becomes the
			// result.
			if (session.loggedDoNotWrite != tryToWrite) {
				session.loggedDoNotWrite = tryToWrite;
				tcpWorkerUtilDebugHelper.logWriteResult(tag, session, stringBuilder);
			}

			// For example a stored code of -10 or -1 allows the write, while 2, 3, 5 or 7 blocks
			// it.
			isTcpSessionAcceptingWritesByAddress = (session.loggedDoNotWrite <= 0);
		}
		
		return isTcpSessionAcceptingWritesByAddress;
	}
	
	// return code <= 0 means writable
	public int isPeerSessionWriteable(String tag, TcpSession session, StringBuilder stringBuilder) {
		// Result codes: -1 when the session is neither Established nor LastAck; negative values
		// for each branch that allows writing, recording which branch was reached; and 2, 3, 5 or
		// 7 for the only branches that block.
		int tryToWrite;
		
		boolean isPeer13 = session.ipHandler.isSameX(session.getDestIp(), _13_89_172_ADDRESS_AS_BYTES);
		session.ipHandler.isSameX(session.getDestIp(), _199_127_204_ADDRESS_AS_BYTES);
		boolean isPeer204 = session.ipHandler.isSameX(session.getDestIp(), _204_79_197_ADDRESS_AS_BYTES);
		boolean isPeer146_59_148_16 = session.ipHandler.isSame(session.getDestIp(), _146_59_148_16_ADDRESS_AS_BYTES);
		
		// The builder is reused between checks, so it is emptied first to keep step numbers from
		// an earlier check out of this log.
		stringBuilder.delete(0, stringBuilder.length());
		
		SessionState<TcpSession, TCPHeader> state;
		boolean hasReceivedLastSegment;
		int lastReadLen;
		int lastLastReadLen;
		boolean isAckAndNextTheSame;
		boolean handlePacketSinceStopReading;
		int stopReadingValue;
		boolean stopReading;
		
		// Copies every field the decision needs under readLockObject so they form one consistent
		// snapshot; the branching then runs on the locals without holding the lock.
		synchronized (session.readLockObject) {
			state = session.getState();
			hasReceivedLastSegment = session.hasReceivedLastSegment();
			
			lastReadLen = session.lastReadLen;
			lastLastReadLen = session.lastLastReadLen;
			isAckAndNextTheSame = session.isAckAndNextTheSame;
			
			handlePacketSinceStopReading = session.handlePacketSinceStopReading;
			stopReadingValue = session.stopReadingValue;
			stopReading = session.stopReading;
		}
		
		// Outside Established and LastAck no gating applies and the write is allowed with -1;
		// nothing is added to the builder in that case.
		if (state != TcpStateEstablished.getInstance() && state != TcpStateLastAck.getInstance()) {
			tryToWrite = -1;
		} else {
			tcpWorkerUtilDebugHelper.doNotWriteStart(stringBuilder);
			
			tcpWorkerUtilDebugHelper.doNotWrite(tag, 10, stringBuilder);
			
			// Default once the state qualifies: writable unless a branch below overrides it.
			tryToWrite = -10;
			
			// There are three top-level cases: last segment received with ack equal to next, last
			// segment received otherwise, and no last segment yet. Each can block only while
			// stopReadingValue is 394, 370 or 569 and sendingStream is not in hardWait.
			if (hasReceivedLastSegment) {
				
				if (isAckAndNextTheSame) {
					
					tryToWrite = -8;
					
					tcpWorkerUtilDebugHelper.doNotWrite(tag, 8, stringBuilder);
					
					// Casts sendingStream to SendingStreamBase to read hardWait; while hardWait is
					// set this branch is skipped and the code stays -8.
					if (handlePacketSinceStopReading && !((SendingStreamBase) session.sendingStream).hardWait) {
						
						tcpWorkerUtilDebugHelper.doNotWrite(tag, 9, stringBuilder);
						
						tryToWrite = -9;
						
						if (stopReading) {
							
							tcpWorkerUtilDebugHelper.doNotWrite(tag, 11, stringBuilder);
							
							tryToWrite = -11;
							
							// Only values 394, 370 and 569 reach the read-length test; any other
							// stopReadingValue leaves -11, which allows writing.
							switch (stopReadingValue) {
							case 394:
							case 370:
							case 569:
								
							    tcpWorkerUtilDebugHelper.doNotWrite(tag, 12, stringBuilder);
							    
							    // A last read of zero or less blocks with 2 for any gated address.
							    // After a positive read, the write is blocked with 3 only for
							    // isPeer204 when the read before it was zero or less: lastReadLen
							    // 100 with lastLastReadLen 0 gives 3, while lastLastReadLen 50
							    // gives -12.
							    if (lastReadLen <= 0) {
									
									 tcpWorkerUtilDebugHelper.doNotWrite(tag, 2, stringBuilder);
									
									 tryToWrite = 2;
								} else {
									if (lastLastReadLen > 0 || !isPeer204) {
										
										tryToWrite = -12;
									} else {
									
										 tcpWorkerUtilDebugHelper.doNotWrite(tag, 3, stringBuilder);
										
										 tryToWrite = 3;
									}
								}
								break;
							default:
								break;
							}
						}
					}
				} else {
					
					// Ack differs from next: gating applies only after a packet was handled since
					// stop reading. Code 5 needs both recent read lengths zero or less and
					// isPeer146_59_148_16; otherwise -4, or -10 while hardWait is set.
					if (handlePacketSinceStopReading && stopReading) {
						switch (stopReadingValue) {
						case 394:
						case 370:
						case 569:
						{
							if (!((SendingStreamBase) session.sendingStream).hardWait) {
								
								tcpWorkerUtilDebugHelper.doNotWrite(tag, 4, stringBuilder);
								
								if (lastReadLen <= 0 && lastLastReadLen <= 0 && isPeer146_59_148_16) {
									
									tcpWorkerUtilDebugHelper.doNotWrite(tag, 5, stringBuilder);

									tryToWrite = 5;
								} else {
									tryToWrite = -4;
								}
							}
							break;
						}
						default:
							break;
						}
					}
				}
			} else {
				// No last segment yet: gating applies only while stopReading is set, no packet was
				// handled since, and the ack differs from next. Code 7 needs both recent reads
				// zero or less and isPeer13; otherwise -6, or -10 under hardWait.
				if (!isAckAndNextTheSame && !handlePacketSinceStopReading && stopReading) {
					switch (stopReadingValue) {
					case 394:
					case 370:
					case 569:
						
						if (!((SendingStreamBase) session.sendingStream).hardWait) {
							tcpWorkerUtilDebugHelper.doNotWrite(tag, 6, stringBuilder);
							if (lastReadLen <= 0 && lastLastReadLen <= 0 && isPeer13) {

								tcpWorkerUtilDebugHelper.doNotWrite(tag, 7, stringBuilder);

								tryToWrite = 7;
							} else {
								tryToWrite = -6;
							}
						}
						break;
					default:
						break;
					}
				}
			}
		}
		
		// Zero or less means writable; only the boolean overload stores this value on the session.
		return tryToWrite;
	}
	
	/**
	 * Decides whether data should be read from the peer now. The snapshot, including
	 * sendingStream.hasDataToSend, is taken under readLockObject, and only the Established state
	 * is gated. Inside it the tree splits on whether the last segment was received and whether the
	 * ack equals next, then on the stop-reading fields, read lengths and address tables. Positive
	 * codes block reading, while zero and negative codes allow it; some branches also reset the
	 * connection.
	 */
	public boolean isPeerSessionReadable(String tag, TcpSession session, long currentTimeMs, String packetName, StringBuilder stringBuilder) {
		boolean isTcpSessionAcceptingWritesByAddress = false;
		
		// Stays Integer.MIN_VALUE, and therefore readable, when the state is not Established.
		int tryToRead = Integer.MIN_VALUE;
		
		SessionState<TcpSession, TCPHeader> state;
		boolean hasReceivedLastSegment;
		boolean hasDataToSend;
		int lastReadLen;
		int lastLastReadLen;
		long totalPackets;
		boolean isAckAndNextTheSame;
		boolean handlePacketSinceStopReading;
		int stopReadingValue;
		boolean stopReading;
		
		// hasDataToSend is sampled inside the lock so it agrees with the other fields; only the
		// idle reset on the default stop-reading branch uses it.
		synchronized (session.readLockObject) {
			state = session.getState();
			hasDataToSend = session.sendingStream.hasDataToSend(session);
			hasReceivedLastSegment = session.hasReceivedLastSegment();
			lastReadLen = session.lastReadLen;
			lastLastReadLen = session.lastLastReadLen;
			totalPackets = session.mSessionStream.totalPackets;
			isAckAndNextTheSame = session.isAckAndNextTheSame;
			handlePacketSinceStopReading = session.handlePacketSinceStopReading;
			stopReadingValue = session.stopReadingValue;
			stopReading = session.stopReading;
		}

		// Time since session.creationTime, assigned along the branches that can block; elsewhere
		// it stays Long.MIN_VALUE, which the repeat-logging test at the end never treats as
		// elapsed.
		long timePassed = Long.MIN_VALUE;

		stringBuilder.delete(0, stringBuilder.length());
		
		tcpWorkerUtilDebugHelper.doNotReadStart(stringBuilder);
		
		if (state == TcpStateEstablished.getInstance()) {
			boolean isReadSlow4 = false;
			// Slow reading means both of the last two read lengths are 0, or both are still
			// Integer.MIN_VALUE; since && binds tighter than ||, either pair alone qualifies, but
			// 0 paired with MIN_VALUE does not.
			if (lastReadLen == 0 && lastLastReadLen == 0 ||
					(lastReadLen == Integer.MIN_VALUE && lastLastReadLen == Integer.MIN_VALUE)) {
				isReadSlow4 = true;
				
				tcpWorkerUtilDebugHelper.slowReading(tag, stringBuilder);
			}
			
			boolean isPeer144_121_138_33 = session.ipHandler.isSame(session.getDestIp(), _144_121_138_33_NBC_ADDRESS_AS_BYTES);
			boolean isPeer13_82_28_61 = session.ipHandler.isSame(session.getDestIp(), _13_82_28_61_MSN_COM_ADDRESS_AS_BYTES);
			
			boolean isPeer199_127_204 = session.ipHandler.isSameX(session.getDestIp(), _199_127_204_ADDRESS_AS_BYTES);
				
			// The address matches used by the last-segment branches are computed only on this
			// path.
			if (hasReceivedLastSegment) {
				
				boolean isPeer52_46 = session.ipHandler.isSameX(session.getDestIp(), _52_46_ADDRESS_AS_BYTES);
				boolean isPeer198_54_12  = session.ipHandler.isSameX(session.getDestIp(), _198_54_12_ADDRESS_AS_BYTES);
				boolean isPeer13 = session.ipHandler.isSameX(session.getDestIp(), _13_89_172_ADDRESS_AS_BYTES);
				boolean isPeer199_38_167 = session.ipHandler.isSameX(session.getDestIp(), _199_38_167_ADDRESS_AS_BYTES);
				boolean isPeer204 = session.ipHandler.isSameX(session.getDestIp(), _204_79_197_ADDRESS_AS_BYTES);
				boolean isPeer69_90_254_78 = session.ipHandler.isSame(session.getDestIp(), _69_90_254_78_ADDRESS_AS_BYTES);
				boolean isPeer74_118_184_101 = session.ipHandler.isSame(session.getDestIp(), _74_118_184_101_ADDRESS_AS_BYTES);
				boolean isPeer40_81_45_29 = session.ipHandler.isSame(session.getDestIp(), _40_81_45_29_MS_AZURE_ADDRESS_AS_BYTES);
				
				// Ack equals next: the initial -1 is refined by the handled and not-handled
				// sub-branches, and any code still negative afterwards goes through the second
				// pass starting at -19.
				if (isAckAndNextTheSame) {
					tryToRead = -1;
					
					tcpWorkerUtilDebugHelper.doNotRead(tag, 1, stringBuilder);
					
					if (handlePacketSinceStopReading) {
						// Gates only for stopReadingValue 394, 370 or 569 and when
						// isPeer13_82_28_61 is false; otherwise the code stays -1 and falls to the
						// second pass.
						if ((stopReadingValue == 394 || stopReadingValue == 370 || stopReadingValue == 569) &&
								!isPeer13_82_28_61) {
							
							tcpWorkerUtilDebugHelper.doNotRead(tag, 2, stringBuilder);
							
							tryToRead = -2;
							
							// totalPackets must be nonzero, and at least one of these must hold:
							// slow reading, lastReadLen 0, lastLastReadLen 0 with lastReadLen
							// MIN_VALUE, 31 or 51, or isPeer144_121_138_33. For example
							// lastReadLen 31 with lastLastReadLen 0 enters, while 31 with 5 does
							// not unless another term holds.
							if (totalPackets != 0l && (isReadSlow4 || 
							    lastReadLen == 0 ||
							    lastLastReadLen == 0 && (lastReadLen == Integer.MIN_VALUE || lastReadLen == 31 || lastReadLen == 51) ||
							    isPeer144_121_138_33)) {
								
								tcpWorkerUtilDebugHelper.doNotRead(tag, 3, stringBuilder);
								
								// A positive read before the last one leads to 9 or 11 for the
								// listed tables and otherwise stays -10; a zero or negative one
								// leads to 5 or -6.
								if (lastLastReadLen > 0) {
									tryToRead = -10;
									
									timePassed = currentTimeMs - session.creationTime;
									
									tcpWorkerUtilDebugHelper.doNotRead(tag, 8, stringBuilder);
									
									if (isPeer199_127_204 || isPeer199_38_167 || isPeer204 || isPeer69_90_254_78 || isPeer198_54_12) {
										tryToRead = 9;
										
										tcpWorkerUtilDebugHelper.doNotRead(tag, 9, timePassed, stringBuilder);
									} else {
								    
										tcpWorkerUtilDebugHelper.doNotRead(tag, 10, stringBuilder);
								    
										if (isPeer52_46 || session.ipHandler.isSameX(session.getDestIp(), _20_190_154_ADDRESS_AS_BYTES) ||
												isPeer40_81_45_29) {
											tryToRead = 11;
											
											tcpWorkerUtilDebugHelper.doNotRead(tag, 11, timePassed, stringBuilder);
										}
									}
								} else {
									
								    tcpWorkerUtilDebugHelper.doNotRead(tag, 4, stringBuilder);
									
									timePassed = currentTimeMs - session.creationTime;
								    
								    // Code 5 blocks for these five tables; any other destination
								    // ends at -6 and falls to the second pass.
								    if (isPeer144_121_138_33 || isPeer40_81_45_29 || isPeer199_127_204 || isPeer52_46 || isPeer204) {
										tryToRead = 5;
										
										tcpWorkerUtilDebugHelper.doNotRead(tag, 5, timePassed, stringBuilder);
									} else {
										tcpWorkerUtilDebugHelper.doNotRead(tag, 6, stringBuilder);
										
										tryToRead = -6;
									}
								}
							}
						}
					} else {
						
						// No packet handled since stop reading. Blocking here needs
						// isPeer13_82_28_61 to be false. It then needs slow reading with
						// stopReading (15), or slow reading with value 569 and
						// isPeer144_121_138_33 (16), or, when not slow, isPeer199_38_167 with
						// lastReadLen 0, stopReading and value 394 (18).
						tcpWorkerUtilDebugHelper.doNotRead(tag, 12, stringBuilder);
						
						if (!isPeer13_82_28_61) {
						
							tcpWorkerUtilDebugHelper.doNotRead(tag, 13, stringBuilder);
							
							if (isReadSlow4) {
								
								tcpWorkerUtilDebugHelper.doNotRead(tag, 14, stringBuilder);
								
								tryToRead = -14;
								if (stopReading) {
									tryToRead = 15;
									timePassed = currentTimeMs - session.creationTime;
									
									tcpWorkerUtilDebugHelper.doNotRead(tag, 15, timePassed, stringBuilder);
								} else if (stopReadingValue == 569 &&
									isPeer144_121_138_33) {
									tryToRead = 16;
									timePassed = currentTimeMs - session.creationTime;
									
									tcpWorkerUtilDebugHelper.doNotRead(tag, 16, timePassed, stringBuilder);
								}
							} else {
								
								tcpWorkerUtilDebugHelper.doNotRead(tag, 17, stringBuilder);
								
								if (isPeer199_38_167 &&
										lastReadLen == 0 &&
										stopReading &&
										stopReadingValue == 394) {
									tryToRead = 18;
									timePassed = currentTimeMs - session.creationTime;
									
									tcpWorkerUtilDebugHelper.doNotRead(tag, 18, timePassed, stringBuilder);
								} else {
									tryToRead = -17;
								}
							}
						} else {
							tryToRead = -12;
						}
						
					}
					
					// Second pass for any negative code from the ack-equals-next branches: the
					// code is reset to -19 and rechecked on the last read length, so earlier
					// negatives such as -2 or -17 are overwritten, while positive codes skip it.
					if (tryToRead < 0) {
						tryToRead = -19;
						
						tcpWorkerUtilDebugHelper.doNotRead(tag, 19, stringBuilder);
						
						if (lastReadLen <= 0) {
							
							tryToRead = -20;
							
							tcpWorkerUtilDebugHelper.doNotRead(tag, 20, stringBuilder);
						
							if (stopReading) {
								
								tryToRead = -42;
								
								tcpWorkerUtilDebugHelper.doNotRead(tag, 42, stringBuilder);
								
								// For the three gated values, the listed tables block with 44. For
								// any other value, the connection is reset after 30000 ms without
								// access when nothing is waiting to send; otherwise isPeer204
								// blocks with 21.
								switch (stopReadingValue) {
								case 569:
								case 370:
								case 394:
									
									tcpWorkerUtilDebugHelper.doNotRead(tag, 43, stringBuilder);
									
									tryToRead = -43;
									
									boolean isPeer64_4_54 = session.ipHandler.isSameX(session.getDestIp(), _64_4_54_ADDRESS_AS_BYTES);
									boolean isPeer12_129_210 = session.ipHandler.isSameX(session.getDestIp(), _12_129_210_ADDRESS_AS_BYTES);
									boolean isPeer13_107 = session.ipHandler.isSameX(session.getDestIp(), _13_107_ADDRESS_AS_BYTES);
									boolean isPeer216_46_185 = session.ipHandler.isSameX(session.getDestIp(), _216_46_185_ADDRESS_AS_BYTES);
									
									if (isPeer13_107 || isPeer64_4_54 || isPeer40_81_45_29 ||
										isPeer12_129_210 || isPeer74_118_184_101 ||
										isPeer13 ||
										isPeer69_90_254_78 ||
										isPeer198_54_12 || isPeer199_38_167 || isPeer199_127_204 || isPeer204 || isPeer216_46_185) {
										
										tryToRead = 44;
										timePassed = currentTimeMs - session.creationTime;
										
										tcpWorkerUtilDebugHelper.doNotRead(tag, 44, timePassed, stringBuilder);
									}
									break;
								default:
									// Compares System.currentTimeMillis, not currentTimeMs, with
									// getLastAccessed; for example an access 31000 ms ago with no
									// pending data resets the connection and yields 0, which
									// counts as readable.
									if (!hasDataToSend && System.currentTimeMillis() - session.getLastAccessed() > 30000L) {
										session.resetConnection(DO_NOT_TRY_TO_READ_AFTER_RECEIVED_LAST_SEGMENT_ACCEPTED_ACK_IS_THE_SAME_AS_LAST_AND_LAST_READ_WAS_ZERO);
										
										tryToRead = 0;
									} else if (isPeer204) {
										tryToRead = 21;
										timePassed = currentTimeMs - session.creationTime;
										
										tcpWorkerUtilDebugHelper.doNotRead(tag, 21, timePassed, stringBuilder);
									}
									break;
								}
							} else {
								// stopReading not set: value 569 blocks with 46 for the listed
								// tables, else -45. Any other value blocks with 48 only for
								// isPeer204 or isPeer13_82_28_61; otherwise the code stays -20.
								if (stopReadingValue == 569) {
									
									tcpWorkerUtilDebugHelper.doNotRead(tag, 45, stringBuilder);
									
									boolean isPeer40_126_0 = session.ipHandler.isSameX(session.getDestIp(), _40_126_0_ADDRESS_AS_BYTES);
									
									boolean isPeer52_94_232 = session.ipHandler.isSameX(session.getDestIp(), _52_94_232_ADDRESS_AS_BYTES);
									boolean isPeer104_36_113 = session.ipHandler.isSameX(session.getDestIp(), _104_36_113_ADDRESS_AS_BYTES);
									boolean isPeer54_239 = session.ipHandler.isSameX(session.getDestIp(), _54_239_ADDRESS_AS_BYTES);
									boolean isPeer8_28_7 = session.ipHandler.isSameX(session.getDestIp(), _8_28_7_ADDRESS_AS_BYTES);
									
									if (isPeer52_46 ||
										isPeer54_239 || isPeer104_36_113 || isPeer13 || isPeer40_126_0 || isPeer52_94_232 || isPeer69_90_254_78 || isPeer204 || isPeer198_54_12 || isPeer8_28_7) {
										
										tryToRead = 46;
										
										timePassed = currentTimeMs - session.creationTime;
										
										tcpWorkerUtilDebugHelper.doNotRead(tag, 46, timePassed, stringBuilder);
									} else {
										tryToRead = -45;
									}
								} else if (isPeer204 || isPeer13_82_28_61) {
									
									tryToRead = 48;
									timePassed = currentTimeMs - session.creationTime;
									
									tcpWorkerUtilDebugHelper.doNotRead(tag, 48, timePassed, stringBuilder);
								}
							}
						} else {
							// Positive last read: only stopReading with value 370 or 569 can
							// block, and only for isPeer204 (51); value 394 is not gated on this
							// path.
							tryToRead = -19;
							
							if (stopReading) {
								
								tcpWorkerUtilDebugHelper.doNotRead(tag, 49, stringBuilder);
								
								tryToRead = -49;

								switch (stopReadingValue) {
								case 370:
								case 569:
									
									tcpWorkerUtilDebugHelper.doNotRead(tag, 50, stringBuilder);
									
									tryToRead = -50;
									
									if (isPeer204) {
										
										tryToRead = 51;
										timePassed = currentTimeMs - session.creationTime;
										
										tcpWorkerUtilDebugHelper.doNotRead(tag, 51, timePassed, stringBuilder);
									}
									break;
								default:
									break;
								}
							}
						}
					}
				} else {
					// Last segment received but ack differs from next; the code starts at -22.
					tryToRead = -22;
					
					tcpWorkerUtilDebugHelper.doNotRead(tag, 22, stringBuilder);
					
					if (handlePacketSinceStopReading) {
						
						tcpWorkerUtilDebugHelper.doNotRead(tag, 23, stringBuilder);
						
						// With no packets counted in mSessionStream the code becomes -23 and
						// reading is allowed.
						if (totalPackets != 0l) {
							
							tcpWorkerUtilDebugHelper.doNotRead(tag, 24, stringBuilder);
							
							tryToRead = -24;
							
							// Only stopReadingValue 569 is gated here: 47 for slow reading on
							// isPeer13, or 28 when not slow for the three listed tables.
							if (stopReadingValue == 569) {
								
								tcpWorkerUtilDebugHelper.doNotRead(tag, 25, stringBuilder);
								
								if (isReadSlow4) {
									
									tcpWorkerUtilDebugHelper.doNotRead(tag, 26, stringBuilder);
									
									if (isPeer13) {
										tryToRead = 47;
										timePassed = currentTimeMs - session.creationTime;
										
										tcpWorkerUtilDebugHelper.doNotRead(tag, 47, timePassed, stringBuilder);
									} else {
										tryToRead = -26;
									}
								} else {

									tcpWorkerUtilDebugHelper.doNotRead(tag, 27, stringBuilder);
									
									if (isPeer74_118_184_101 || isPeer13 || isPeer144_121_138_33) {
										tryToRead = 28;
										timePassed = currentTimeMs - session.creationTime;
										
										tcpWorkerUtilDebugHelper.doNotRead(tag, 28, timePassed, stringBuilder);
									} else {
										tryToRead = -27;
									}
								}
							}
						} else {
							tryToRead = -23;
						}
					} else {
						// No packet handled since stop reading. Once totalPackets is nonzero and
						// reading is not slow, three independent checks run in order and a later
						// match overwrites an earlier one. For example isPeer204 with
						// lastLastReadLen 0 and lastReadLen MIN_VALUE ends with 33, not 32.
						tryToRead = -29;
						
						tcpWorkerUtilDebugHelper.doNotRead(tag, 29, stringBuilder);
						
						if (totalPackets != 0l) {
							tryToRead = -30;
							
							tcpWorkerUtilDebugHelper.doNotRead(tag, 30, stringBuilder);
							
							if (!isReadSlow4) {
								tryToRead = -31;
								
								tcpWorkerUtilDebugHelper.doNotRead(tag, 31, stringBuilder);
								
								boolean isPeer69_147_64_33 = session.ipHandler.isSame(session.getDestIp(), _69_147_64_33_YAHOO_ADDRESS_AS_BYTES);
								
								if (lastLastReadLen == 0 &&
									(isPeer69_147_64_33 || isPeer204)) {
									
									tryToRead = 32;
									timePassed = currentTimeMs - session.creationTime;
									
									tcpWorkerUtilDebugHelper.doNotRead(tag, 32, timePassed, stringBuilder);
								}
								
								if (lastReadLen == Integer.MIN_VALUE &&
										isPeer204) {
									
									tryToRead = 33;
									timePassed = currentTimeMs - session.creationTime;
									
									tcpWorkerUtilDebugHelper.doNotRead(tag, 33, timePassed, stringBuilder);
								}
								
								if (stopReading && stopReadingValue == 569 && 
									   lastReadLen == 0 && isPeer199_38_167) {
									
									tryToRead = 34;
									timePassed = currentTimeMs - session.creationTime;
									
									tcpWorkerUtilDebugHelper.doNotRead(tag, 34, timePassed, stringBuilder);
								}
							}
						}
						
						// Fallback for any negative code on this path: blocks with 36 for
						// isPeer204 regardless of the other terms. Otherwise it blocks only for
						// slow reading with stopReading, value 569 or 394, and isPeer13_82_28_61
						// false.
						if (tryToRead < 0) {
							tryToRead = -35;
							
							tcpWorkerUtilDebugHelper.doNotRead(tag, 35, stringBuilder);
							
							if ((isReadSlow4 && stopReading && 
									(stopReadingValue == 569 ||
									 stopReadingValue == 394) &&
									isPeer13_82_28_61 == false) || isPeer204) {

								tryToRead = 36;
								timePassed = currentTimeMs - session.creationTime;
								
								tcpWorkerUtilDebugHelper.doNotRead(tag, 36, timePassed, stringBuilder);
								
								// After more than 10000 ms since creation the connection is reset,
								// but the code stays 36, so this call still reports not readable.
								if (timePassed > 10000) {
									session.resetConnection(DO_NOT_TRY_TO_READ_AFTER_RECEIVED_LAST_SEGMENT_ACCEPTED_ACK_IS_THE_SAME_AS_LAST_AND_STOP_READING);
								}
							}
						}
					}
				}
			} else {
				// No last segment yet: an ack equal to next allows reading with -37.
				if (isAckAndNextTheSame) {

					tcpWorkerUtilDebugHelper.doNotRead(tag, 37, stringBuilder);
					
					tryToRead = -37;
				} else {

					tcpWorkerUtilDebugHelper.doNotRead(tag, 38, stringBuilder);
					
					// Blocking here needs packets counted, slow reading, value 569, no packet
					// handled since stop reading, and isPeer13_82_28_61 false. It then needs
					// stopReading or one of two addresses, and finally one of three tables gives
					// 41.
					if (totalPackets != 0l &&
					   isReadSlow4 && 
					   stopReadingValue == 569 && 
					   !handlePacketSinceStopReading && !isPeer13_82_28_61) {
						
						tcpWorkerUtilDebugHelper.doNotRead(tag, 39, stringBuilder);

						if (stopReading || isPeer144_121_138_33 || isPeer199_127_204) {
							timePassed = currentTimeMs - session.creationTime;

							tcpWorkerUtilDebugHelper.doNotRead(tag, 40, stringBuilder);

							boolean isPeer52_174_3_252 = session.ipHandler.isSame(session.getDestIp(), MS_AZURE_2_ADDRESS_AS_BYTES);
							boolean isPeer109_206_188_82 = session.ipHandler.isSame(session.getDestIp(), _109_206_188_82_ADDRESS_AS_BYTES);

							if (isPeer144_121_138_33 || isPeer52_174_3_252 || isPeer109_206_188_82) {

								tryToRead = 41;

								tcpWorkerUtilDebugHelper.doNotRead(tag, 41, timePassed, stringBuilder);
							} else {
								tryToRead = -40;
							}
						} else {
							tryToRead = -39;
						}
					} else {
						tryToRead = -38;
					}
				}
			}
		}

		// Stores and logs the code only when it changes. An unchanged code is logged again, tagged
		// with REPEAT, once timePassed exceeds the stored delta by more than 30000 ms. For example
		// a code first logged at 5000 ms is repeated by a later check measuring over 35000 ms,
		// which becomes the new delta.
		if (session.loggedDoNotRead != tryToRead) {
			session.loggedDoNotRead = tryToRead;
			session.loggedDoNotReadDelta = timePassed;

			tcpWorkerUtilDebugHelper.logReadResult(tag, session, packetName, stringBuilder);
		} else if (timePassed > (session.loggedDoNotReadDelta + 30000L)) {
			// Repeat it, but set a delta - do not repeat the same message too many times 
			session.loggedDoNotRead = tryToRead;
			// Keeping the delta up to date spaces each repeat at least 30000 ms after the previous
			// log of the same code.
			session.loggedDoNotReadDelta = timePassed;

			stringBuilder.append(REPEAT);
			
			tcpWorkerUtilDebugHelper.logReadResult(tag, session, packetName, stringBuilder);
		}
		
		// The stored code equals tryToRead here in every branch above, so the result is readable
		// exactly when this call's code is zero or less.
		isTcpSessionAcceptingWritesByAddress = (session.loggedDoNotRead <= 0);
		
		return isTcpSessionAcceptingWritesByAddress;
	}
}
