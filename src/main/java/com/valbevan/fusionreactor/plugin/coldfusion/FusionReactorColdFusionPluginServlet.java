/*
 * Serves a plain-text banner on GET and, at init, checks whether the FusionReactor API answers by
 * sending it a test event. Only when that call throws nothing does it build a ServletComponent,
 * which then talks to the plugin over events. The servlet holds that component until destroy
 * clears the reference.
 */
package com.valbevan.fusionreactor.plugin.coldfusion;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FusionReactorColdFusionPluginServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private ServletComponent servletComponent;

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public FusionReactorColdFusionPluginServlet() {
		super();
	}

	public void destroy() {
		this.servletComponent = null;
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Set up the response
		PrintWriter out = response.getWriter();
		out.println( "FusionReactor ColdFusion Plugin Servlet" );
	}

	public void init() throws ServletException 
	{
		super.init();
		try {
			ServletComponent.isFusionReactorAvailable();
		} catch (Throwable t) {
			System.err.println("FusionReactor ColdFusion Plugin Servlet is unable to find FusionReactor. ");
			return;
		}
		this.servletComponent = new ServletComponent();
	}
}
