@echo off
rem Runs the standalone server health check on a service pack:
rem   bin\serverhealthchecker.bat -p <patch.ppm> [-c <certificate.crt>] [-D key=value ...]
rem The server home is the folder above bin\; JAVA_OPTS is passed on to java.
setlocal
set "SERVER_HOME=%~dp0.."
set "CLASSPATH=%SERVER_HOME%\lib\ITOMHealthChecker_Base.jar;%SERVER_HOME%\lib\AdventNetUpdateManagerInstaller.jar"
set "JAVA=java"
if defined JAVA_HOME set "JAVA=%JAVA_HOME%\bin\java"
"%JAVA%" %JAVA_OPTS% -Dserver.home="%SERVER_HOME%" -cp "%CLASSPATH%" com.calvodex.itom.healthchecker.standalone.base.HealthCheckExecutor %*
exit /b %ERRORLEVEL%
