package com.belbevo.jardyfifo;

/**
 * Contract between the game and the native library; LibInterface implements every method as
 * native. The Gamezone* calls serve the game itself, the InterfaceFifo* calls the game zone. A
 * nonzero handle from InterfaceFifoClnStart is the key that Write, WaitMsg, Status, Read and Stop
 * take, and 0 means no client was started. LibInterface treats only a GamezoneCheckIsExist result
 * of exactly 1 as running, so any other value counts as not running.
 */
public interface IGameInterface 
{
	/*************************************************/
	//function : check whether the po is run or not
	//usage    : call by the main game
	//sPOName  : the po name to be checked
	//return   : 1 when the po is running
	public int GamezoneCheckIsExist(String sPOName);
	
	/*************************************************/
	//function : monitor the po exist (run or stop) and callback the results
	//usage    : call by the main game
	//return   : 0 : CreateThread success; otherwise : CreateThread fail
	//-----------------------------------------------------------------
	//sPOName : the po name to be monitor
	public int GamezoneExistCheckStart(String sPOName);
	
	/*************************************************/
	//function : stop to monitor the po exist (run or stop)
	//usage    : call by the main game
	//-----------------------------------------------------------------
	//iGamezoneExistCheckID : the thread id for monitor po exist status
	public void GamezoneExistCheckStop(int iGamezoneExistCheckID);
	
	////////////////////////////////////////////////////////////////////////////

	/*************************************************/
	//function : start the client fifo, create thread for read response from server
	//usage    : call by the game zone
	//return   : = 0 fail; != 0 the client thread id
	//sFifoName : the fifo to be used
	public int InterfaceFifoClnStart(String sFifoName);
	
	/*************************************************/
	//function : stop the client fifo for any reason
	//usage    : call by the game zone
	//iClientHandle : the client thread id
	public void InterfaceFifoStop(int iClientHandle);
	
	/*************************************************/
	//function : this function is for client to send command to the server
	//Comment  : client call this function to send command to the server, it will insert the
	//			msg into the client thread's queue
	//usage    : call by the game zone 
	//return   : = 0 success; otherwise fail
	//-------------------------------------------------
	//iClientHandle : the client thread id
	//sMsg : the msg to be sent
	public int InterfaceFifoWrite(int iClientHandle, String sMsg);

	/*************************************************/
	//function : interface to inform the client time to be out of time, it will set the condition
	//Comment  : to inform the client which is blocked because of time out.
	//usage    : call by the game zone
	//return   : 0 if success; otherwise fail
	//-----------------------------------
	//iClientHandle : the client thread id
	//lTimeInSec  : the client thread to be timeout in seconds
	public int InterfaceFifoWaitMsg(int iClientHandle,long lTimeInSec); //timeout in seconds

	/*************************************************/
	//function : retrieve the fifo status for debug
	//usage    : call by the game zone 
	//return   : status
	//-----------------------------------------------
	//iClientHandle : the client thread id
	public int InterfaceFifoStatus(int iClientHandle); //0:not start; 1:start; 2:stop

	/*************************************************/
	//function : this functino is for the client to read the msg from the client thread's queue
	//usage    : call by the game zone 
	//return   : the msg read from the client thread's queue, if EMPTY it means there is no 
	//			 data in the queue
	//-----------------------------------------------
	//iClientHandle : the client thread id
	public String InterfaceFifoRead(int iClientHandle); //read queue
}
