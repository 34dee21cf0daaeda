/*
 * Starts Jasper JSP support as a Jetty lifecycle bean of a servlet context. The constructor puts a
 * StandardJarScanner in the context's attributes, and doStart runs the Jasper initializer against
 * the context's ServletContext.
 */
package app.server;

import org.apache.tomcat.util.scan.StandardJarScanner;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.component.AbstractLifeCycle;

@SuppressWarnings("deprecation")
public class JspStarter extends AbstractLifeCycle implements ServletContextHandler.ServletContainerInitializerCaller {
	JettyJasperInitializer sci;
    ServletContextHandler context;

    public JspStarter(ServletContextHandler context) {
        this.sci = new JettyJasperInitializer();
        this.context = context;
        this.context.setAttribute("org.apache.tomcat.JarScanner", new StandardJarScanner());
    }   
    @Override
    protected void doStart() throws Exception {
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        // Jasper loads classes through the thread context loader, so the webapp's loader is
        // installed for the call and the old one is always restored in finally.
        Thread.currentThread().setContextClassLoader(context.getClassLoader());
        try {
            sci.onStartup(null, context.getServletContext());
            super.doStart();
        }
        finally {
            Thread.currentThread().setContextClassLoader(old);
        }
    }
}
