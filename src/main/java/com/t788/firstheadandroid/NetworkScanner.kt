/*
 * Finds hosts on the device's IPv4 subnet that accept a TCP connection on one port, and reads a
 * short reply from each. scanSubnet takes the device's private IPv4 address, submits one probe for
 * each of the addresses .1 to .255 to a cached thread pool, and then polls every second until the
 * pool has terminated. Subclasses get onScanStarted before the probes, onHostFound from pool
 * threads for each host that answers, and onScanFinished once all probes are done. fetchBanner
 * does the same read for one host, with longer timeouts.
 */
package com.t788.firstheadandroid

import android.os.Handler
import android.util.Log
import framework.app.android.common.util.CommonUtils
import framework.app.android.common.util.IpVersion
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.Enumeration
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

abstract class NetworkScanner {

	abstract fun onScanStarted()

	abstract fun onScanFinished()

	abstract fun onHostFound(ip: String, data: String)

	private fun getLocalAddress(): String {
		val interfaces: Enumeration<NetworkInterface> = NetworkInterface.getNetworkInterfaces()
		while (interfaces.hasMoreElements()) {
			val networkInterface: NetworkInterface = interfaces.nextElement()
			val inetAddresses = networkInterface.inetAddresses
			while (inetAddresses.hasMoreElements()) {
				val inetAddress: InetAddress = inetAddresses.nextElement()
				if (!inetAddress.isLoopbackAddress && inetAddress.isSiteLocalAddress && !inetAddress.hostAddress.contains(":")) {
					return inetAddress.hostAddress
				}
			}
		}
		return ""
	}
	fun fetchBanner(ip: String, port: Int): String {
		if (CommonUtils.isValidIp(ip, IpVersion.IPV4)) {
			val socket = Socket()
			try {
				val address = InetSocketAddress(ip, port)
				socket.connect(address, 2000)
				// The connect may wait 2 s and each later read up to 1 s; a timeout ends in the
				// catch, which returns "".
				socket.soTimeout = 1000
				val inputStream = socket.getInputStream()
				var character = 0
				val result = StringBuilder()

				// The reply ends with '&' and is read up to 3600 characters
				while ((character != '&'.toInt()) && (result.length < 3600)) {
					if (!socket.isClosed) {
						character = inputStream.read()
						// If the stream ends before '&', the loop stops and the partial text is
						// still returned.
						if (character == -1) break
						result.append(character.toChar())
					}
				}
				inputStream.close()
				socket.close()
				return result.toString()
			} catch (e: Exception) {
				Log.d("confirm scan ip", e.toString())
				socket.close()
			}
		}
		return ""
	}
	private fun probePort(executorService: ExecutorService, ip: String, port: Int) {
		executorService.submit {
			val socket = Socket()
			try {
				val address = InetSocketAddress(ip, port)
				socket.connect(address, 600)
				socket.soTimeout = 600
				val inputStream = socket.getInputStream()
				var character = 0
				val result = StringBuilder()

				// The reply ends with '&' and is read up to 3600 characters
				while ((character != '&'.toInt()) && (result.length < 3600)) {
					if (!socket.isClosed) {
						character = inputStream.read()
						if (character == -1) break
						result.append(character.toChar())
					}
				}
				inputStream.close()
				socket.close()
				// This call runs on a pool thread, not on the thread that started the scan.
				onHostFound(ip, result.toString())
			} catch (e: IOException) {
				// Also a read that times out (SocketTimeoutException is no SocketException).
				Log.d("confirm", e.toString())
				socket.close()
			}
		}
	}

	private fun awaitShutdown(executorService: ExecutorService) {
		// Handler() uses the calling thread's Looper, so scanSubnet needs a thread that has one;
		// the check repeats every 1000 ms.
		Handler().postDelayed(
			{
				if (executorService.isTerminated) {
					onScanFinished()
				} else {
					awaitShutdown(executorService)
				}
			}, 1000
		)
	}

	fun scanSubnet(port: Int) {
		val localAddress = getLocalAddress()
		if (localAddress != "") {
			val prefix = localAddress.substring(0, localAddress.lastIndexOf(".") + 1)
			val executorService = Executors.newCachedThreadPool()
			onScanStarted()
			for (i in 1..255) {
				val ipAddr = prefix + i
				probePort(executorService, ipAddr, port)
			}
			// shutdown lets the queued probes run to the end; isTerminated becomes true only after
			// the last one returns.
			executorService.shutdown()
			awaitShutdown(executorService)
		}
	}
}
