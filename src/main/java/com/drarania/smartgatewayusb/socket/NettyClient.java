/*
 * Holds one lazily created client that opens a TCP connection to the server, puts the line decoder
 * and the message handler on the channel, and writes JSON strings to it. connect blocks until the
 * attempt finishes. send and ping write through the stored channel, and disconnect closes it and
 * shuts down the event loop group. Host and port come from system properties, with built-in
 * defaults. Until the application reports a login, send writes only the login request.
 */
package com.drarania.smartgatewayusb.socket;

import android.util.Log;

import com.drarania.smartgatewayusb.MyApplication;
import com.drarania.smartgatewayusb.utils.JsonUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;

public class NettyClient {

	public static NettyClient client;

	/**
	 * Synchronized so that two threads cannot both see null and create two instances.
	 */
	public static synchronized NettyClient getInstance() {
		if (client == null) {
			client = new NettyClient();
		}
		return client;
	}

	/** ip，端口号，socket实例，监听实例 */
	private int port = Integer.getInteger("smartgateway.port", 14411);
	private String host = System.getProperty("smartgateway.host", "203.0.113.10");
	private SocketChannel socketChannel = null;
	private ChannelFuture future = null;

	private EventLoopGroup eventLoopGroup;

	/** 连接客户端 */
	public void connect(String where) {
		Log.i("nettyconnect", where + " connect");
		// Each connect creates a new group; disconnect shuts down whichever group was created
		// last.
		eventLoopGroup = new NioEventLoopGroup();

		Bootstrap bootstrap = new Bootstrap();
		bootstrap.channel(NioSocketChannel.class);
		// keepAlive维持链接的活跃，清除死链接(默认关闭的)
		bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
		bootstrap.group(eventLoopGroup);
		bootstrap.remoteAddress(host, port);

		// 设置通道初始化
		try {
			bootstrap.handler(new ChannelInitializer<SocketChannel>() {
				@Override
				protected void initChannel(SocketChannel socketChannel) {
					// known before channelActive sends the login
					NettyClient.this.socketChannel = socketChannel;
					socketChannel.pipeline().addLast(new MyDecoder());
					socketChannel.pipeline().addLast(new NettyClientHandler());
				}
			});
		} catch (Exception e) {
			Log.i("netty exception", e.toString());
		}
		try {
			// sync blocks the caller until the attempt completes and throws on failure, so the
			// catch leaves socketChannel null and isConnect false.
			future = bootstrap.connect(new InetSocketAddress(host, port)).sync();
			if (future.isSuccess()) {
				socketChannel = (SocketChannel) future.channel();
			}
		} catch (Exception e) {
			socketChannel = null;
			System.out.println("无法连接----------------");
		}
	}

	/** 发送消息 */
	public void send(String msg) {
		try {
			String api = JsonUtils.jsonStringToString(msg, "api");
			// Before login, only messages whose api is smart_client_connect are written; all
			// others are silently dropped.
			if (socketChannel != null && (api.equals("smart_client_connect") || MyApplication.getInstance().isLogin())) {
				Log.i("netty send", msg);
				// The string is written exactly as given; unlike the ping text, no newline is
				// appended here.
				ByteBuf bb = Unpooled.wrappedBuffer(msg.getBytes(CharsetUtil.UTF_8));
				socketChannel.writeAndFlush(bb);
			}
		} catch (Exception e) {
			Log.i("netty", e.toString());
		}
	}

	/** 心跳 */
	public void ping() {
		try {
			Log.i("netty ping", "ping");
			String pingStr = "{\"app\":\"smart\",\"co\":\"kjd\",\"api\":\"ping\",\"data\":{\"type\":\"smart\"}}\n";
			// getBytes without a charset uses the platform default; the ping text is plain ASCII,
			// so the bytes are the same as with UTF-8.
			ByteBuf bb = Unpooled.wrappedBuffer(pingStr.getBytes());
			socketChannel.writeAndFlush(bb);
		} catch (Exception e) {
			Log.i("netty", e.toString());
		}
	}

	/** 判断连接状态 */
	public boolean isConnect() {
		// True whenever a channel reference is held, whether or not that channel is still active.
		if (socketChannel != null) {
			return true;
		} else {
			return false;
		}
	}

	/** 断开连接，清空连接信息 */
	public void disconnect() {
		if (socketChannel != null) {
			socketChannel.close();
			socketChannel = null;
		}
		if (eventLoopGroup != null) {
			eventLoopGroup.shutdownGracefully();
		}
	}
}
